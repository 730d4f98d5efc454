package com.melnevia.agentreminder

/**
 * True only when all three generations match and the expected one is non-null. A null open
 * generation is never current.
 */
internal fun isCurrentOpenConnection(
    expectedGeneration: Long?,
    currentGeneration: Long,
    openGeneration: Long?,
): Boolean = expectedGeneration != null &&
    expectedGeneration == currentGeneration &&
    openGeneration == expectedGeneration
