/*
 * Forwards edited text from a native text field to a callback, but only for fields not marked as
 * password.
 */
package com.example.ui.screens

import android.text.Editable
import android.text.TextWatcher

private class NativeTestEditTextWatcher(
    private val isPassword: Boolean,
    private val onTextChanged: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) = Unit

    override fun afterTextChanged(s: Editable?) {
        if (!isPassword) {
            // Sends the whole text after each edit, and a null Editable as an empty string.
            onTextChanged(s?.toString().orEmpty())
        }
    }
}
