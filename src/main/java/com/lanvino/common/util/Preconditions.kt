package com.lanvino.common.util

/**
 * Argument checks that fail fast: IllegalArgumentException for a bad argument,
 * NullPointerException for a missing one.
 */
object Preconditions {
    @JvmStatic
    fun checkArgument(expression: Boolean, errorMessage: Any?) {
        if (!expression) throw IllegalArgumentException(errorMessage.toString())
    }

    @JvmStatic
    fun <T> checkNotNull(reference: T?, errorMessage: Any?): T =
            reference ?: throw NullPointerException(errorMessage.toString())

    /** [value] must lie in [lower]..[upper], both included; NaN never does. */
    @JvmStatic
    fun checkArgumentInRange(value: Float, lower: Float, upper: Float, valueName: String): Float {
        when {
            value.isNaN() -> throw IllegalArgumentException("$valueName must not be NaN")
            value < lower -> throw IllegalArgumentException("$valueName is out of range of [$lower, $upper] (too low)")
            value > upper -> throw IllegalArgumentException("$valueName is out of range of [$lower, $upper] (too high)")
        }
        return value
    }
}
