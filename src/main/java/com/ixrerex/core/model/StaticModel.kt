package com.ixrerex.core.model

/**
 * A model the DataManager keeps, one instance per class.
 */
interface StaticModel
