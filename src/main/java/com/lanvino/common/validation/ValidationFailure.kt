/*
 * Pairs a property with its error message, rejecting blank or whitespace-only messages at
 * construction.
 */
package com.lanvino.common.validation

import kotlin.reflect.KProperty1

data class ValidationFailure<T>(val property: KProperty1<T, *>, val errorMessage: String) {
    init {
        if (errorMessage.isBlank()) {
            throw IllegalArgumentException("Error message must be supplied.")
        }
    }
}
