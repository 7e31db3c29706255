/*
 * Translates the platform's EditorInfo into an EditorContext. fromEditorInfo splits inputType into
 * class, variation and flags, and reads the no-personalized-learning bit. It returns an UNKNOWN
 * context early for null info or an unrecognised class. Otherwise it derives the field kinds, the
 * capitalization flags, the enter action via resolveAction, and a session state that is
 * ACTIVE_SENSITIVE for passwords. isPasswordInputType and isKnownInputClass are public helpers
 * that it calls.
 */
package com.example.ime.core

import android.os.Build
import android.text.InputType
import android.view.inputmethod.EditorInfo

object EditorContextManager {
    /**
     * Bit value matching the framework's no-personalized-learning IME option, used on releases
     * before O.
     */
    private const val IME_FLAG_NO_PERSONALIZED_LEARNING_COMPAT = 1 shl 24

    /**
     * Password variations are recognised only within the text and number classes; for example, a
     * phone-class type with any variation returns false.
     */
    fun isPasswordInputType(inputType: Int): Boolean {
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        return when (inputClass) {
            InputType.TYPE_CLASS_TEXT -> {
                variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            }
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    fun isKnownInputClass(inputType: Int): Boolean {
        // TYPE_NULL is zero, meaning the editor takes no text input, so it is treated as unknown.
        if (inputType == InputType.TYPE_NULL) {
            return false
        }
        return when (inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_DATETIME -> true
            else -> false
        }
    }

    fun fromEditorInfo(info: EditorInfo?): EditorContext {
        if (info == null) {
            // Null info yields an UNKNOWN context with an empty package name and zero raw values.
            return EditorContext.unknown()
        }

        val inputType = info.inputType
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val flags = inputType and InputType.TYPE_MASK_FLAGS
        val pkgName = info.packageName ?: ""
        // Older platforms lack the framework constant, so the same bit is checked via a local copy
        val noPersonalizedLearning = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0
        } else {
            (info.imeOptions and IME_FLAG_NO_PERSONALIZED_LEARNING_COMPAT) != 0
        }

        // Unrecognised classes keep the raw values and the no-learning flag but skip field
        // detection, and their action is resolved as single-line.
        if (!isKnownInputClass(inputType)) {
            return EditorContext(
                sessionState = EditorSessionState.UNKNOWN,
                isNoPersonalizedLearning = noPersonalizedLearning,
                resolvedAction = resolveAction(info.imeOptions, false),
                rawImeOptions = info.imeOptions,
                rawInputType = inputType,
                packageName = pkgName
            )
        }

        val isPass = isPasswordInputType(inputType)
        val isMultiline = inputClass == InputType.TYPE_CLASS_TEXT &&
            (flags and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
        val isEmail = inputClass == InputType.TYPE_CLASS_TEXT &&
            (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
        val isUri = inputClass == InputType.TYPE_CLASS_TEXT &&
            variation == InputType.TYPE_TEXT_VARIATION_URI
        // Phone fields count as numeric, so they are excluded from auto-capitalization along with
        // number fields.
        val isNum = inputClass == InputType.TYPE_CLASS_NUMBER ||
            inputClass == InputType.TYPE_CLASS_PHONE
        val isFilter = inputClass == InputType.TYPE_CLASS_TEXT &&
            variation == InputType.TYPE_TEXT_VARIATION_FILTER

        // Only text-class fields that are not password, email, URI or filter fields keep their cap
        // bits; for example, a plain text type with CAP_SENTENCES keeps that bit, while an email
        // field gets 0.
        val capFlags = if (inputClass == InputType.TYPE_CLASS_TEXT &&
            !isPass &&
            !isEmail &&
            !isUri &&
            !isFilter
        ) {
            flags and (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_CAP_WORDS or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        } else {
            0
        }

        val action = resolveAction(info.imeOptions, isMultiline)
        // Only password fields become ACTIVE_SENSITIVE; every other input that reaches this point
        // is ACTIVE_NORMAL.
        val sessionState = if (isPass) {
            EditorSessionState.ACTIVE_SENSITIVE
        } else {
            EditorSessionState.ACTIVE_NORMAL
        }

        return EditorContext(
            sessionState = sessionState,
            isPasswordField = isPass,
            isNoPersonalizedLearning = noPersonalizedLearning,
            isMultiline = isMultiline,
            isEmailField = isEmail,
            isUriField = isUri,
            isNumericField = isNum,
            isFilterField = isFilter,
            capFlags = capFlags,
            resolvedAction = action,
            rawImeOptions = info.imeOptions,
            rawInputType = inputType,
            packageName = pkgName
        )
    }

    /**
     * Multiline editors turn Enter into NEWLINE unless the app sets an explicit action without
     * NO_ENTER_ACTION.
     */
    private fun resolveAction(imeOptions: Int, isMultiline: Boolean): ResolvedEditorAction {
        val noEnterAction = (imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
        val actionId = imeOptions and EditorInfo.IME_MASK_ACTION

        // With NO_ENTER_ACTION set, a multiline editor returns NEWLINE even when an action such as
        // SEND is requested; without the flag, SEND wins.
        return if (isMultiline && (noEnterAction || actionId == EditorInfo.IME_ACTION_NONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
            ResolvedEditorAction.NEWLINE
        } else {
            // Unmapped action ids fall back to NEWLINE for multiline editors and to DONE
            // otherwise; a multiline editor with no explicit action has already been handled
            // above.
            when (actionId) {
                EditorInfo.IME_ACTION_GO -> ResolvedEditorAction.GO
                EditorInfo.IME_ACTION_SEARCH -> ResolvedEditorAction.SEARCH
                EditorInfo.IME_ACTION_SEND -> ResolvedEditorAction.SEND
                EditorInfo.IME_ACTION_NEXT -> ResolvedEditorAction.NEXT
                EditorInfo.IME_ACTION_PREVIOUS -> ResolvedEditorAction.PREVIOUS
                EditorInfo.IME_ACTION_DONE -> ResolvedEditorAction.DONE
                else -> if (isMultiline) ResolvedEditorAction.NEWLINE else ResolvedEditorAction.DONE
            }
        }
    }
}
