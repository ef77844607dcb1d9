package com.evdedex.infra.analytics

/**
 * Version of the SDK API a call came through; value is what analytics report.
 */
class LPAPIVersion(val value: String)
