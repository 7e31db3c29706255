/*
 * Builds a scrollable column of three cards: a fixed privacy bullet list, an optional
 * editor-diagnostics panel and an about section. The composable keeps no state of its own beyond
 * the scroll position. The toggle reads settings.editorDiagnosticsEnabled and reports changes
 * through onSetDiagnosticsEnabled. The snapshot is shown exactly as passed in, and the clear
 * button only calls onClearDiagnosticSnapshot. Any change therefore appears only after the caller
 * supplies new settings or a new snapshot and recomposition runs.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.TiviKeysSettings
import com.example.ime.core.EditorDiagnosticSnapshot
import com.example.ime.core.EditorMetadataDiagnostics
import com.example.ui.ImeStatus
import com.example.ui.components.StatusPill
import com.example.ui.components.TiviSectionCard
import com.example.ui.components.TvActionButton
import com.example.ui.components.TvToggleRow
import com.example.ui.theme.TiviBorder
import com.example.ui.theme.TiviElectricBlue
import com.example.ui.theme.TiviSurfaceElevated
import com.example.ui.theme.TiviTextPrimary
import com.example.ui.theme.TiviTextSecondary

/**
 * Every value shown comes from the parameters, string resources or literals. A toggle or clear
 * action has no visible effect unless the caller updates settings or latestDiagnosticSnapshot in
 * response to the callbacks.
 */
@Composable
fun PrivacyAboutScreen(
    imeStatus: ImeStatus,
    settings: TiviKeysSettings,
    encryptionHealthy: Boolean,
    latestDiagnosticSnapshot: EditorDiagnosticSnapshot?,
    onSetDiagnosticsEnabled: (Boolean) -> Unit,
    onClearDiagnosticSnapshot: () -> Unit
) {
    // rememberScrollState keeps the scroll offset across recompositions, so toggling diagnostics
    // does not jump the view back to the top. The 40dp bottom padding keeps the last card clear of
    // the screen edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        TiviSectionCard(
            title = "Privacy & Security Architecture",
            subtitle = "Built offline-first with zero telemetry, zero ads, and zero network permissions."
        ) {
            // These bullets are literal text. None of them is computed from the manifest, the
            // keystore or the current settings at runtime.
            PrivacyBullet("Offline local processing: predictive engine queries run exclusively on-device inside filesDir.")
            PrivacyBullet("Zero Network Permissions: Android Manifest completely lacks INTERNET and ACCESS_NETWORK_STATE permissions.")
            PrivacyBullet("Keystore AEAD Encryption: AES-256-GCM authenticated field-level encryption backed by TEE/StrongBox.")
            PrivacyBullet("Private Mode Semantics: Disables learning, account saving, and suppresses word tracking.")
            PrivacyBullet("Password Auto-Detection: Instantly detects password/PIN flags and encrypts inputs.")
            PrivacyBullet("Local Data Erasure on Uninstall: Immediate cache/database erasure and automatic backups are disabled by policy.")
        }

        // The diagnostics card is left out of composition when this check returns false. Its
        // toggle, panel and clear button are then unreachable, whatever value
        // settings.editorDiagnosticsEnabled holds.
        if (EditorMetadataDiagnostics.isAvailableInBuild()) {
            TiviSectionCard(
                title = "Development & Hardware Diagnostics",
                subtitle = "Opt-in, local-only, in-memory EditorInfo metadata inspection for testing third-party Android TV apps. Disabled by default and unavailable in release builds."
            ) {
                // checked is taken straight from settings rather than from local state. If the
                // caller ignores onSetDiagnosticsEnabled, the switch stays where it was.
                TvToggleRow(
                    title = "Enable Editor Metadata Diagnostics",
                    subtitle = "Captures only approved EditorInfo metadata (package name, inputType, flags, effective policy). Never records typed text, passwords, clipboard contents, lengths, hashes, or arbitrary extras.",
                    checked = settings.editorDiagnosticsEnabled,
                    onCheckedChange = onSetDiagnosticsEnabled,
                    testTagName = "toggle_editor_diagnostics"
                )

                // The panel and the clear button exist only while diagnostics are enabled. Turning
                // the toggle off hides them but does not call onClearDiagnosticSnapshot, so a
                // stored snapshot can reappear when the toggle is switched back on.
                if (settings.editorDiagnosticsEnabled) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("editor_diagnostics_panel"),
                        shape = RoundedCornerShape(10.dp),
                        color = TiviSurfaceElevated,
                        border = BorderStroke(1.dp, TiviBorder)
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // SpaceBetween puts the title at the left edge and the status pill at
                            // the right. Top alignment keeps both pinned to the first line if the
                            // title wraps.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "Latest Active Editor Metadata",
                                    color = TiviElectricBlue,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // The label and the active flag share one null check, so
                                // "Captured" always pairs with an active pill and "Waiting" with
                                // an inactive one.
                                StatusPill(
                                    label = if (latestDiagnosticSnapshot != null) "Captured" else "Waiting",
                                    active = latestDiagnosticSnapshot != null
                                )
                            }

                            // A null snapshot shows only the hint text. None of the field rows
                            // below are composed in that case.
                            if (latestDiagnosticSnapshot == null) {
                                Text(
                                    text = "Focus any input field in the Test Lab or another Android TV app using TiviKeys, then return here to inspect its sanitized EditorInfo metadata.",
                                    color = TiviTextSecondary,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            } else {
                                // The parameter is a val, so the else branch smart-casts it to
                                // non-null, and the fields can be read without safe calls.
                                DiagnosticLine("Package", latestDiagnosticSnapshot.packageName)
                                // Both forms of the same field are shown on one row, the decimal
                                // value first and the hex string in parentheses.
                                DiagnosticLine("Raw inputType", "${latestDiagnosticSnapshot.rawInputType} (${latestDiagnosticSnapshot.rawInputTypeHex})")
                                DiagnosticLine("Input Class", latestDiagnosticSnapshot.decodedInputClass)
                                DiagnosticLine("Input Variation", latestDiagnosticSnapshot.decodedInputVariation)
                                DiagnosticLine("IME Action", latestDiagnosticSnapshot.imeAction)
                                // An empty list shows "NONE" instead of a blank value. Otherwise
                                // the entries are joined with a comma and a space, so the list
                                // ["A", "B"] renders as "A, B".
                                DiagnosticLine("Privacy Flags", if (latestDiagnosticSnapshot.privacyFlags.isEmpty()) "NONE" else latestDiagnosticSnapshot.privacyFlags.joinToString(", "))
                                // Only the enum constant name is shown, not any other property of
                                // the state.
                                DiagnosticLine("Session State", latestDiagnosticSnapshot.sessionState.name)
                                DiagnosticLine("Auto Password Detected", latestDiagnosticSnapshot.autoPasswordDetected.toString())
                                DiagnosticLine("Manual Private Mode", latestDiagnosticSnapshot.manualPrivateMode.toString())
                                DiagnosticLine("Effective Policy", latestDiagnosticSnapshot.effectivePolicy)
                                DiagnosticLine("Session Generation", latestDiagnosticSnapshot.sessionGeneration.toString())
                                DiagnosticLine("Primary Layout", latestDiagnosticSnapshot.activePrimaryLayout)
                                DiagnosticLine("Input Modality", latestDiagnosticSnapshot.inputModality)
                                DiagnosticLine("Device Category", latestDiagnosticSnapshot.deviceCategory)
                                // This boolean is rendered as ENABLED or DISABLED. The two rows
                                // above print raw "true"/"false" through toString().
                                DiagnosticLine("Standard Number Row", if (latestDiagnosticSnapshot.standardShowNumberRow) "ENABLED" else "DISABLED")
                                DiagnosticLine("Viewport", latestDiagnosticSnapshot.viewportDimensions)
                                DiagnosticLine("Applied System Insets", latestDiagnosticSnapshot.appliedSystemInsets)
                            }
                        }
                    }

                    // primary = false gives the button the secondary style. The snapshot itself is
                    // dropped only by whatever the caller does in onClearDiagnosticSnapshot.
                    TvActionButton(
                        label = "Clear Snapshot",
                        onClick = onClearDiagnosticSnapshot,
                        icon = Icons.Default.CleaningServices,
                        testTagName = "clear_diagnostics_button",
                        primary = false
                    )
                }
            }
        }

        TiviSectionCard(
            title = "About TiviKeys",
            subtitle = stringResource(R.string.tagline)
        ) {
            Text(
                text = "TiviKeys — Carbon Precision Electric Blue Identity (${stringResource(R.string.milestone_label)})",
                color = TiviElectricBlue,
                style = MaterialTheme.typography.titleMedium
            )
            Text("Version: 0.1.8 (versionCode 9)", color = TiviTextPrimary, style = MaterialTheme.typography.bodyMedium)
            Text("Application ID: com.tivikeys.keyboard", color = TiviTextSecondary, style = MaterialTheme.typography.labelMedium)
            // The IME id is read from the ImeStatus passed in, not from a constant.
            Text("IME Component: ${imeStatus.expectedImeId}", color = TiviTextSecondary, style = MaterialTheme.typography.labelMedium)
            Text("Website: ${stringResource(R.string.website_url)}", color = TiviElectricBlue, style = MaterialTheme.typography.labelMedium)
            Text("Emoji Catalog: Offline Unicode Emoji 15.1 (UTS #51) & CLDR Short Names (Unicode License v3; native Android system emoji rendering)", color = TiviTextSecondary, style = MaterialTheme.typography.labelMedium)
            // A false encryptionHealthy shows the fail-safe wording. This is the only place on the
            // screen where that flag is used.
            Text("Keystore Encryption Status: ${if (encryptionHealthy) "Operational" else "Unavailable (Fail-Safe Active)"}", color = TiviTextSecondary, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Lays out one diagnostic row: the label followed by a colon, then the value. Each row spans the
 * full width with an 8dp gap between label and value. Top alignment keeps the label level with the
 * first line of a value that wraps.
 */
@Composable
private fun DiagnosticLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = "$label:",
            color = TiviTextSecondary,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = value,
            color = TiviTextPrimary,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Prefixes the text with a bullet character and two spaces before drawing it in body style. Unlike
 * DiagnosticLine, it is public, so it can be called outside this screen.
 */
@Composable
fun PrivacyBullet(text: String) {
    Text(
        text = "•  $text",
        color = TiviTextPrimary,
        style = MaterialTheme.typography.bodyMedium
    )
}
