/*
 * Lists the three ways input is driven: DPAD, TOUCH and POINTER.
 */
package com.example.ime.core

enum class InputModality {
    DPAD,
    TOUCH,
    POINTER
}
