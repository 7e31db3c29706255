package com.example.ime.core

import com.example.data.ClipboardRepository

/**
 * Turns one change of the system clipboard into a [ClipboardCaptureEvaluation]; the first check
 * that fails names the refusal. The authorization is checked before the clip is read, so nothing
 * is read without consent in a normal editor. The newest clip timestamp seen is remembered: the
 * same timestamp again is a repeated notification, an older one a clip that was already there.
 */
class ClipboardCaptureEvaluator(
    private val autoCaptureGate: ClipboardAutoCaptureGate,
    /** The timestamp of the clip already on the clipboard when capture started, if any. */
    private var newestClipTimestampMs: Long? = null
) {
    fun evaluate(
        authorization: CaptureAuthorizationSnapshot,
        originSessionGeneration: Long,
        readCandidate: () -> ClipboardPayloadCandidate?
    ): ClipboardCaptureEvaluation {
        val editor = authorization.editorContext
        val refusal = when {
            !authorization.isConsentGranted -> ClipboardCaptureDecision.REJECTED_NO_CONSENT
            authorization.manualPrivateMode -> ClipboardCaptureDecision.REJECTED_PRIVATE_MODE
            editor.isPasswordField || editor.sessionState == EditorSessionState.ACTIVE_SENSITIVE ->
                ClipboardCaptureDecision.REJECTED_SENSITIVE_EDITOR
            editor.sessionState != EditorSessionState.ACTIVE_NORMAL ->
                ClipboardCaptureDecision.REJECTED_INACTIVE_OR_UNKNOWN_EDITOR
            !authorization.privacyPolicy.allowClipboardHistoryCapture -> ClipboardCaptureDecision.REJECTED_SENSITIVE_EDITOR
            !authorization.isCaptureAuthorizedFor(originSessionGeneration) -> ClipboardCaptureDecision.REJECTED_STALE_SESSION
            else -> null
        }
        if (refusal != null) return ClipboardCaptureEvaluation(refusal)

        val candidate = readCandidate()
            ?: return ClipboardCaptureEvaluation(ClipboardCaptureDecision.REJECTED_PREEXISTING_OR_UNQUALIFIED_EVENT)
        val timestamp = candidate.clipTimestampMs
        if (candidate.isSensitiveMetadata) {
            return ClipboardCaptureEvaluation(ClipboardCaptureDecision.REJECTED_SENSITIVE_CLIP_METADATA, clipTimestampMs = timestamp)
        }
        if (timestamp != null) {
            val newest = newestClipTimestampMs
            if (newest != null && timestamp < newest) {
                return ClipboardCaptureEvaluation(ClipboardCaptureDecision.REJECTED_PREEXISTING_OR_UNQUALIFIED_EVENT, clipTimestampMs = timestamp)
            }
            if (timestamp == newest || autoCaptureGate.isTimestampTainted(timestamp)) {
                return ClipboardCaptureEvaluation(ClipboardCaptureDecision.REJECTED_DUPLICATE_OR_TAINTED_TIMESTAMP, clipTimestampMs = timestamp)
            }
            newestClipTimestampMs = timestamp
        }
        val refusedPayload = when {
            candidate.hasUriOrIntent || !candidate.hasDirectPlainText -> ClipboardCaptureDecision.REJECTED_UNSUPPORTED_PAYLOAD
            candidate.directTextLength > ClipboardRepository.MAX_ENTRY_LENGTH -> ClipboardCaptureDecision.REJECTED_SIZE_LIMIT
            else -> null
        }
        if (refusedPayload != null) return ClipboardCaptureEvaluation(refusedPayload, clipTimestampMs = timestamp)
        return ClipboardCaptureEvaluation(ClipboardCaptureDecision.ELIGIBLE, candidate.readAuthorizedDirectText(), timestamp)
    }
}
