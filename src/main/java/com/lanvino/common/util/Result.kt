package com.lanvino.common.util

/**
 * The outcome of an operation that either gives a value ([Success]) or fails with a reason
 * ([Failure]), for use in an exhaustive `when`.
 */
sealed class Result<out S, out F> {
    data class Success<out S>(val value: S) : Result<S, Nothing>()
    data class Failure<out F>(val value: F) : Result<Nothing, F>()
}
