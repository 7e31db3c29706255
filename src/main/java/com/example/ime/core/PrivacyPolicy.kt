/*
 * Holds the privacy switches for one input session and derives two things from them: whether input
 * counts as secure, and a single summary label.
 */
package com.example.ime.core

data class PrivacyPolicy(
    val allowTextPreview: Boolean,
    val allowClipboardHistoryCapture: Boolean,
    val allowClipboardHistoryBrowse: Boolean,
    val allowClipboardPreview: Boolean,
    val allowQuickTextBrowse: Boolean,
    val allowDirectClipboardPaste: Boolean,
    val allowSuggestionsAndHistory: Boolean,
    val allowEmoticonHistory: Boolean,
    val allowBenchmarkInstrumentation: Boolean,
    val allowAutoCapitalize: Boolean,
    val requireFlagSecure: Boolean,
    val avoidReadingSurroundingText: Boolean = !allowTextPreview,
    val staticPreviewMessage: String? = null
) {
    /**
     * True exactly when text preview is off, which is also the default for
     * avoidReadingSurroundingText.
     */
    val isSecureInput: Boolean
        get() = !allowTextPreview

    /**
     * The branches are checked in order, so an exact staticPreviewMessage match wins over the
     * flags. For example, a null message with preview allowed but clipboard capture off gives
     * NO_PERSONALIZED_LEARNING.
     */
    fun summaryLabel(): String {
        return when {
            staticPreviewMessage == "Secure input · Text preview disabled" -> "SECURE_PASSWORD"
            staticPreviewMessage == "Private input · Text preview disabled" -> "MANUAL_PRIVATE"
            !allowTextPreview -> "RESTRICTED_INACTIVE_OR_UNKNOWN"
            !allowClipboardHistoryCapture -> "NO_PERSONALIZED_LEARNING"
            else -> "NORMAL_ACTIVE"
        }
    }
}
