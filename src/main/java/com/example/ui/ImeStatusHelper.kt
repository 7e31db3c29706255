package com.example.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import com.example.ime.TiviKeysImeService

/**
 * UI-layer helper for querying TiviKeys IME enabled/default status.
 * Uses INPUT_METHOD_SERVICE to check if IME is in enabled list and whether
 * it is the system default.
 */
internal object ImeStatusHelper {
    /** Derive the expected IME flattened component ID from the host app's package name and
     * [TiviKeysImeService] class. */
    fun expectedComponentId(context: Context): String =
        ComponentName(context.packageName, TiviKeysImeService::class.java.name)
            .flattenToShortString()

    /** Full flattened component string (package/fully.qualified.Class). */
    fun expectedFullComponentId(context: Context): String =
        ComponentName(context.packageName, TiviKeysImeService::class.java.name)
            .flattenToString()

    /**
     * Query the IME status. Failures while reading system state count as disabled/unset.
     */
    fun queryStatus(context: Context): ImeStatus {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val expectedId = expectedComponentId(context)
        val expectedFullId = expectedFullComponentId(context)
        val pkg = context.packageName

        val enabledList = runCatching {
            imm?.enabledInputMethodList ?: emptyList()
        }.getOrDefault(emptyList())

        // Matching is loose: any enabled IME from this package counts, as does either the short or
        // full flattened ID.
        val isEnabled = enabledList.any {
            it.packageName == pkg ||
                it.id == expectedId ||
                it.id == expectedFullId
        }

        val defaultImeId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: ""
        }.getOrDefault("")

        // The setting may hold either flattened form; the prefix check also accepts any component
        // in this package whose name contains TiviKeysImeService.
        val isDefault = defaultImeId == expectedId ||
            defaultImeId == expectedFullId ||
            (defaultImeId.startsWith("$pkg/") && defaultImeId.contains("TiviKeysImeService"))

        // expectedImeId always reports the full form, although matching also accepts the short
        // one.
        return ImeStatus(
            isEnabled = isEnabled,
            isDefault = isDefault,
            expectedImeId = expectedFullId,
            currentDefaultImeId = defaultImeId,
        )
    }

    /**
     * Open system IME settings, falling back to the general settings screen
     * if the first intent can't be started.
     */
    fun openInputMethodSettings(context: Context): Boolean {
        val intents = listOf(
            Intent(Settings.ACTION_INPUT_METHOD_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )
        for (intent in intents) {
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen; a thrown
                // failure moves on to the next intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }.onSuccess { return true }
        }
        // Reached only when neither settings screen could be started.
        return false
    }

    fun showInputMethodPicker(context: Context): Boolean {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return false
        // A throw from the picker call becomes false instead of propagating.
        return runCatching { imm.showInputMethodPicker(); true }.getOrDefault(false)
    }
}
