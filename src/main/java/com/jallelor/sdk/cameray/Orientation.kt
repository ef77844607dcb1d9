/*
 * Names the two ways the display can be turned.
 */
package com.jallelor.sdk.cameray

internal enum class Orientation { PORTRAIT, LANDSCAPE }
