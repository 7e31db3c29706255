/*
 * Validation outcome with an optional message explaining the failure.
 */
package com.example.ime.core

data class IpValidationResult(
    val isValid: Boolean,
    val message: String? = null
)
