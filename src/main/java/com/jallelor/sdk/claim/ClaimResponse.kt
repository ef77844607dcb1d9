package com.jallelor.sdk.claim

/** The server's claim: the session's token and its flash colours with their durations (ms). */
internal class ClaimResponse(val claimToken: String, val flashSteps: List<Int>, val flashDurations: List<Int>)
