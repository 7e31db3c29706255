package com.example.ime.core

object PrivacyController {
    const val SECURE_PREVIEW_MESSAGE = "Secure input \u00b7 Text preview disabled"
    const val PRIVATE_PREVIEW_MESSAGE = "Private input \u00b7 Text preview disabled"
    const val INACTIVE_PREVIEW_MESSAGE = "Ready for input \u00b7 Preview inactive"

    /**
     * Checks run in order and the first match wins. Password or sensitive fields override manual
     * private mode, which overrides an inactive session. The standard number row is allowed in
     * every branch.
     */
    fun evaluate(
        context: EditorContext,
        manualPrivateMode: Boolean = false
    ): PrivacyPolicy {
        if (context.isPasswordField() || context.sessionState == EditorSessionState.ACTIVE_SENSITIVE) {
            return PrivacyPolicy(
                allowDraftPreview = false,
                allowPreDeletionPreview = false,
                allowSuggestionChips = false,
                allowPersonalizedSuggestions = false,
                allowClipboardRecording = false,
                allowStandardNumberRow = true,
                allowAutoCaps = false,
                allowTextScanning = false,
                allowEmojiSuggestions = false,
                allowSpellCheck = false,
                suppressClipboardPanel = true,
                showSensitiveBanner = true,
                previewMessage = SECURE_PREVIEW_MESSAGE
            )
        }

        // Same as the secure policy except for previewMessage.
        if (manualPrivateMode) {
            return PrivacyPolicy(
                allowDraftPreview = false,
                allowPreDeletionPreview = false,
                allowSuggestionChips = false,
                allowPersonalizedSuggestions = false,
                allowClipboardRecording = false,
                allowStandardNumberRow = true,
                allowAutoCaps = false,
                allowTextScanning = false,
                allowEmojiSuggestions = false,
                allowSpellCheck = false,
                suppressClipboardPanel = true,
                showSensitiveBanner = true,
                previewMessage = PRIVATE_PREVIEW_MESSAGE
            )
        }

        // Unlike the secure and private policies, the clipboard panel stays available, though
        // recording and previews stay off and the banner is still shown.
        if (context.sessionState == EditorSessionState.INACTIVE || context.sessionState == EditorSessionState.UNKNOWN) {
            return PrivacyPolicy(
                allowDraftPreview = false,
                allowPreDeletionPreview = false,
                allowSuggestionChips = false,
                allowPersonalizedSuggestions = false,
                allowClipboardRecording = false,
                allowStandardNumberRow = true,
                allowAutoCaps = false,
                allowTextScanning = false,
                allowEmojiSuggestions = false,
                allowSpellCheck = false,
                suppressClipboardPanel = false,
                showSensitiveBanner = true,
                previewMessage = INACTIVE_PREVIEW_MESSAGE
            )
        }

        // Keeps draft preview, suggestion chips, personalized suggestions and clipboard recording.
        // It turns off pre-deletion preview, auto-caps, scanning, emoji suggestions and spell
        // check, and shows no banner.
        if (context.isNoPersonalizedLearning()) {
            return PrivacyPolicy(
                allowDraftPreview = true,
                allowPreDeletionPreview = false,
                allowSuggestionChips = true,
                allowPersonalizedSuggestions = true,
                allowClipboardRecording = true,
                allowStandardNumberRow = true,
                allowAutoCaps = false,
                allowTextScanning = false,
                allowEmojiSuggestions = false,
                allowSpellCheck = false,
                suppressClipboardPanel = false,
                showSensitiveBanner = false,
                previewMessage = null
            )
        }

        // Default policy. Spell check here follows isAutoCapEligible() instead of always being on.
        return PrivacyPolicy(
            allowDraftPreview = true,
            allowPreDeletionPreview = true,
            allowSuggestionChips = true,
            allowPersonalizedSuggestions = true,
            allowClipboardRecording = true,
            allowStandardNumberRow = true,
            allowAutoCaps = true,
            allowTextScanning = true,
            allowEmojiSuggestions = true,
            allowSpellCheck = context.isAutoCapEligible(),
            suppressClipboardPanel = false,
            showSensitiveBanner = false,
            previewMessage = null
        )
    }
}
