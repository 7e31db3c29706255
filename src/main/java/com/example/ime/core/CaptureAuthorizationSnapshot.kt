package com.example.ime.core

/**
 * Снимок авторизации захвата буфера обмена.
 *
 * Проверки:
 * - согласие;
 * - manualPrivateMode не активен;
 * - сессия редактора в состоянии ACTIVE_NORMAL;
 * - поле-источник не парольное;
 * - политика разрешает захват истории буфера обмена (allowClipboardHistoryCapture);
 * - sessionGeneration положительна и совпадает с генерацией момента копирования.
 */
data class CaptureAuthorizationSnapshot(
    val isConsentGranted: Boolean,
    val editorContext: EditorContext,
    val privacyPolicy: PrivacyPolicy,
    val manualPrivateMode: Boolean,
    /** Генерация сессии; значения <= 0 никогда не авторизуют захват. */
    val sessionGeneration: Long
) {
    /**
     * Истина только если все гейты авторизации пройдены.
     * [originSessionGeneration] сравнивается с [sessionGeneration] этого снимка.
     */
    fun isCaptureAuthorizedFor(originSessionGeneration: Long): Boolean {
        // 1. Согласие
        if (!isConsentGranted) return false
        // 2. Ручной приватный режим
        if (manualPrivateMode) return false
        // 3. Сессия в состоянии ACTIVE_NORMAL
        if (editorContext.sessionState != EditorSessionState.ACTIVE_NORMAL) return false
        // 4. Поле не парольное
        if (editorContext.isPasswordField) return false
        // 5. Политика разрешает захват истории буфера обмена
        if (!privacyPolicy.allowClipboardHistoryCapture) return false
        // 6. Сессия ещё та же
        if (sessionGeneration <= 0L || sessionGeneration != originSessionGeneration) return false
        // Gates run in order and the first failure wins. A generation of 0 or less always fails
        // even when the origin matches, e.g. 0 against 0 is rejected, while 5 against 5 passes
        // once the earlier gates pass.
        return true
    }
}
