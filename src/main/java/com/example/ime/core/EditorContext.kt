/*
 * Captures one editor's classification as an immutable value, with derived properties that gate
 * keyboard behaviour. The defaults describe an inactive editor with a DONE action and no flags,
 * which is what inactive() returns. unknown() keeps the raw options and package name but marks the
 * state UNKNOWN.
 */
package com.example.ime.core

data class EditorContext(
    val sessionState: EditorSessionState = EditorSessionState.INACTIVE,
    val isPasswordField: Boolean = false,
    val isNoPersonalizedLearning: Boolean = false,
    val isMultiline: Boolean = false,
    val isEmailField: Boolean = false,
    val isUriField: Boolean = false,
    val isNumericField: Boolean = false,
    val isFilterField: Boolean = false,
    val capFlags: Int = 0,
    val resolvedAction: ResolvedEditorAction = ResolvedEditorAction.DONE,
    val rawImeOptions: Int = 0,
    val rawInputType: Int = 0,
    val packageName: String = ""
) {
    val isActiveEditor: Boolean
        get() = sessionState == EditorSessionState.ACTIVE_NORMAL ||
            sessionState == EditorSessionState.ACTIVE_SENSITIVE

    /**
     * Restricted whenever the state is anything other than ACTIVE_NORMAL, so INACTIVE, UNKNOWN and
     * ACTIVE_SENSITIVE all count, as does any password or no-learning flag.
     */
    val isPrivacyRestricted: Boolean
        get() = sessionState != EditorSessionState.ACTIVE_NORMAL ||
            isPasswordField ||
            isNoPersonalizedLearning

    /**
     * Requires a normal active session, none of the excluded field kinds, and at least one cap
     * bit; a plain text field with capFlags 0 gives false.
     */
    val isAutoCapEligible: Boolean
        get() = sessionState == EditorSessionState.ACTIVE_NORMAL &&
            !isPasswordField &&
            !isEmailField &&
            !isUriField &&
            !isNumericField &&
            !isFilterField &&
            capFlags != 0

    companion object {
        fun inactive(): EditorContext = EditorContext()

        fun unknown(
            packageName: String = "",
            rawImeOptions: Int = 0,
            rawInputType: Int = 0
        ): EditorContext = EditorContext(
            sessionState = EditorSessionState.UNKNOWN,
            rawImeOptions = rawImeOptions,
            rawInputType = rawInputType,
            packageName = packageName
        )
    }
}
