/*
 * Checks how an editor's input type sets its session state, and how the privacy policy built from
 * it, with or without manual private mode, limits previews, clipboard capture, FLAG_SECURE and
 * auto-shift. Real EditText fields supply the EditorInfo and the input connection, so the
 * controller's safe preview is read from live field text.
 */
package com.example.ime.core

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditorPrivacyTest {

    /** A host field holding text; its EditorInfo is what the framework hands the keyboard. */
    private fun field(inputType: Int): Pair<EditorInfo, InputConnectionController> {
        val editText = EditText(RuntimeEnvironment.getApplication())
        editText.inputType = inputType
        editText.setText("secret")
        // The caret sits after the last of the six letters, so an open preview has the whole text
        // before it.
        editText.setSelection(6)
        val info = EditorInfo()
        // Creating the connection is what fills info with the field's input type.
        val connection = editText.onCreateInputConnection(info)
        return info to InputConnectionController({ AndroidInputConnectionTarget { connection } })
    }

    @Test
    fun passwordFieldsAndManualPrivateModeHideTextAndRequireFlagSecure() {
        val (passwordInfo, passwordField) = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val password = EditorContextManager.fromEditorInfo(passwordInfo)
        assertEquals(EditorSessionState.ACTIVE_SENSITIVE, password.sessionState)
        val secure = PrivacyController.evaluate(password, manualPrivateMode = false)
        assertFalse(secure.allowTextPreview)
        assertFalse(secure.allowClipboardHistoryCapture)
        assertTrue(secure.requireFlagSecure)
        assertEquals(PrivacyController.SECURE_PREVIEW_MESSAGE, secure.staticPreviewMessage)
        // The redacted snapshot is returned instead of the field's text.
        assertEquals(PreviewSnapshot.SECURE_REDACTED, passwordField.readSafePreview(secure))
        // No auto-capitalisation on a password field.
        assertEquals(ShiftState.OFF, passwordField.computeAutoShiftState(password, secure))
        // Private mode does not soften a password field's message.
        assertEquals(PrivacyController.SECURE_PREVIEW_MESSAGE, PrivacyController.evaluate(password, true).staticPreviewMessage)
        // A numeric password variation also demands FLAG_SECURE.
        val pin = EditorContextManager.fromEditorInfo(EditorInfo().apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        })
        assertTrue(PrivacyController.evaluate(pin).requireFlagSecure)

        val (textInfo, textField) = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        val text = EditorContextManager.fromEditorInfo(textInfo)
        assertEquals(EditorSessionState.ACTIVE_NORMAL, text.sessionState)
        val open = PrivacyController.evaluate(text, manualPrivateMode = false)
        assertTrue(open.allowTextPreview && open.allowClipboardHistoryCapture)
        assertFalse(open.requireFlagSecure)
        // The open preview carries the full field text.
        assertEquals(PreviewSnapshot("secret", "", false), textField.readSafePreview(open))

        // On a plain field, private mode brings the same restrictions as a password field but its
        // own message.
        val private = PrivacyController.evaluate(text, manualPrivateMode = true)
        assertFalse(private.allowTextPreview)
        assertFalse(private.allowClipboardHistoryCapture)
        assertTrue(private.requireFlagSecure)
        assertEquals(PrivacyController.PRIVATE_PREVIEW_MESSAGE, private.staticPreviewMessage)
        assertEquals(PreviewSnapshot.SECURE_REDACTED, textField.readSafePreview(private))
    }
}
