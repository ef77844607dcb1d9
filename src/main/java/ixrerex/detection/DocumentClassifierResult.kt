/*
 * Holds the top label, its score and whether that score passed the output's threshold.
 */
package ixrerex.detection

data class DocumentClassifierResult(
    val label: String,
    val confidence: Float,
    val aboveThreshold: Boolean
)
