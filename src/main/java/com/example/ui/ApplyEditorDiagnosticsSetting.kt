/*
 * Copies the editor diagnostics flag from the given settings into the global enabled state of
 * EditorMetadataDiagnostics.
 */
package com.example.ui

import com.example.data.TiviKeysSettings
import com.example.ime.core.EditorMetadataDiagnostics

internal fun applyEditorDiagnosticsSetting(settings: TiviKeysSettings) {
    EditorMetadataDiagnostics.setEnabled(settings.editorDiagnosticsEnabled)
}
