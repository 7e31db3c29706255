package com.example.ime.core

object PrivacyController {
    const val SECURE_PREVIEW_MESSAGE = "Secure input \u00b7 Text preview disabled"
    const val PRIVATE_PREVIEW_MESSAGE = "Private input \u00b7 Text preview disabled"
    const val INACTIVE_PREVIEW_MESSAGE = "Ready for input \u00b7 Preview inactive"

    /**
     * Checks run in order and the first match wins. Password or sensitive fields override manual
     * private mode, which overrides an inactive session. Direct clipboard paste is allowed in
     * every branch.
     */
    fun evaluate(
        context: EditorContext,
        manualPrivateMode: Boolean = false
    ): PrivacyPolicy {
        if (context.isPasswordField || context.sessionState == EditorSessionState.ACTIVE_SENSITIVE) {
            return PrivacyPolicy(
                allowTextPreview = false,
                allowClipboardHistoryCapture = false,
                allowClipboardHistoryBrowse = false,
                allowClipboardPreview = false,
                allowQuickTextBrowse = false,
                allowDirectClipboardPaste = true,
                allowSuggestionsAndHistory = false,
                allowEmoticonHistory = false,
                allowBenchmarkInstrumentation = false,
                allowAutoCapitalize = false,
                requireFlagSecure = true,
                avoidReadingSurroundingText = true,
                staticPreviewMessage = SECURE_PREVIEW_MESSAGE
            )
        }

        // Same as the secure policy except for staticPreviewMessage.
        if (manualPrivateMode) {
            return PrivacyPolicy(
                allowTextPreview = false,
                allowClipboardHistoryCapture = false,
                allowClipboardHistoryBrowse = false,
                allowClipboardPreview = false,
                allowQuickTextBrowse = false,
                allowDirectClipboardPaste = true,
                allowSuggestionsAndHistory = false,
                allowEmoticonHistory = false,
                allowBenchmarkInstrumentation = false,
                allowAutoCapitalize = false,
                requireFlagSecure = true,
                avoidReadingSurroundingText = true,
                staticPreviewMessage = PRIVATE_PREVIEW_MESSAGE
            )
        }

        // Unlike the secure and private policies, FLAG_SECURE is not required, though capture,
        // browsing and previews stay off and surrounding text is still not read.
        if (context.sessionState == EditorSessionState.INACTIVE || context.sessionState == EditorSessionState.UNKNOWN) {
            return PrivacyPolicy(
                allowTextPreview = false,
                allowClipboardHistoryCapture = false,
                allowClipboardHistoryBrowse = false,
                allowClipboardPreview = false,
                allowQuickTextBrowse = false,
                allowDirectClipboardPaste = true,
                allowSuggestionsAndHistory = false,
                allowEmoticonHistory = false,
                allowBenchmarkInstrumentation = false,
                allowAutoCapitalize = false,
                requireFlagSecure = false,
                avoidReadingSurroundingText = true,
                staticPreviewMessage = INACTIVE_PREVIEW_MESSAGE
            )
        }

        // Keeps text preview, clipboard browse and preview and QuickText browse. It turns off
        // clipboard capture, suggestions and history, emoticon history, benchmark instrumentation
        // and auto-capitalize, and reads surrounding text.
        if (context.isNoPersonalizedLearning) {
            return PrivacyPolicy(
                allowTextPreview = true,
                allowClipboardHistoryCapture = false,
                allowClipboardHistoryBrowse = true,
                allowClipboardPreview = true,
                allowQuickTextBrowse = true,
                allowDirectClipboardPaste = true,
                allowSuggestionsAndHistory = false,
                allowEmoticonHistory = false,
                allowBenchmarkInstrumentation = false,
                allowAutoCapitalize = false,
                requireFlagSecure = false,
                avoidReadingSurroundingText = false,
                staticPreviewMessage = null
            )
        }

        // Default policy. Auto-capitalize here follows isAutoCapEligible instead of always being on.
        return PrivacyPolicy(
            allowTextPreview = true,
            allowClipboardHistoryCapture = true,
            allowClipboardHistoryBrowse = true,
            allowClipboardPreview = true,
            allowQuickTextBrowse = true,
            allowDirectClipboardPaste = true,
            allowSuggestionsAndHistory = true,
            allowEmoticonHistory = true,
            allowBenchmarkInstrumentation = true,
            allowAutoCapitalize = context.isAutoCapEligible,
            requireFlagSecure = false,
            avoidReadingSurroundingText = false,
            staticPreviewMessage = null
        )
    }
}
