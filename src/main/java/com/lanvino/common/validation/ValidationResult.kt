/*
 * Wraps validation failures; valid exactly when no failures were collected.
 */
package com.lanvino.common.validation

data class ValidationResult<T>(val errors: List<ValidationFailure<T>>) {
    val isValid = errors.isEmpty()
}
