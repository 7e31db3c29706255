/*
 * Draws the home setup screen as one scrolling column of cards: a header card with the brand image
 * and status pills, a card of setup buttons, a clipboard consent card that is sometimes shown, and
 * a card of manual steps. The function keeps no state of its own. What it shows comes from
 * imeStatus, settings and encryptionHealthy, and each user action goes back out through a
 * callback. The caller must therefore pass fresh values after a refresh or a consent choice before
 * the screen changes. The IME flags gate the setup buttons so the steps unlock in order: enable,
 * then make default, then test.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.ClipboardConsentState
import com.example.data.TiviKeysSettings
import com.example.ui.ImeStatus
import com.example.ui.ImeStatusHelper
import com.example.ui.components.StatusPill
import com.example.ui.components.TiviSectionCard
import com.example.ui.components.TvActionButton
import com.example.ui.theme.TiviBorder
import com.example.ui.theme.TiviElectricBlue
import com.example.ui.theme.TiviSurface
import com.example.ui.theme.TiviTextPrimary
import com.example.ui.theme.TiviTextSecondary
import com.example.ui.theme.TiviWarning

/**
 * onShowNotice receives ready-to-show message text, and onSetClipboardConsent receives true to
 * allow clipboard history or false to decline it. No parameter is changed here, so each result has
 * to come back through new arguments.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeSetupScreen(
    imeStatus: ImeStatus,
    settings: TiviKeysSettings,
    encryptionHealthy: Boolean,
    onRefreshStatus: () -> Unit,
    onOpenTestLab: () -> Unit,
    onOpenAppearance: () -> Unit,
    onSetClipboardConsent: (Boolean) -> Unit,
    onShowNotice: (String) -> Unit
) {
    // The context is read once during composition because the click lambdas run outside
    // composition, where LocalContext.current cannot be read. The lambdas then pass it to the
    // ImeStatusHelper calls.
    val context = LocalContext.current

    // verticalScroll lets the stacked cards grow taller than the screen. The 40dp bottom padding
    // keeps the last card away from the bottom edge, and spacedBy sets a 16dp gap between cards.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = TiviSurface),
            border = BorderStroke(1.dp, TiviBorder),
            shape = RoundedCornerShape(16.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // A fixed 184×104dp box with Crop fills the whole box whatever the image's aspect
                // ratio, cutting off any overflow. The clip then rounds the corners to match the
                // card.
                Image(
                    painter = painterResource(R.drawable.tivikeys_brand_banner),
                    contentDescription = stringResource(R.string.cd_tivikeys_banner),
                    modifier = Modifier
                        .width(184.dp)
                        .height(104.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
                // weight(1f) gives this text column whatever width the row has left after the
                // 184dp image and the 18dp gap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.displaySmall,
                        color = TiviElectricBlue
                    )
                    Text(
                        text = stringResource(R.string.tagline),
                        style = MaterialTheme.typography.titleMedium,
                        color = TiviTextPrimary
                    )
                    // Joins the current layout's display name with a label from string resources
                    // into one caption line.
                    Text(
                        text = "${settings.primaryLayout.displayName} · v0.1.8 (${stringResource(R.string.milestone_label)}) · Native Android IME",
                        style = MaterialTheme.typography.labelMedium,
                        color = TiviTextSecondary
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // FlowRow moves pills onto a new line when they don't fit the narrow text
                    // column.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The wording and the success flag come from the same boolean, so the
                        // pill's text and its success styling always agree.
                        StatusPill(
                            label = if (imeStatus.isEnabled) "IME: Enabled" else "IME: Not Enabled",
                            active = imeStatus.isEnabled
                        )
                        StatusPill(
                            label = if (imeStatus.isDefault) "Default: TiviKeys" else "Default: Other Keyboard",
                            active = imeStatus.isDefault
                        )
                        // Always marked as success with a blue border, because it reports the
                        // chosen layout rather than a pass or fail check.
                        StatusPill(
                            label = "Layout: ${settings.primaryLayout.displayName}",
                            active = true,
                            activeColor = TiviElectricBlue
                        )
                        // encryptionHealthy comes from the caller. This pill only shows it and
                        // does not test the keystore itself.
                        StatusPill(
                            label = if (encryptionHealthy) "Keystore: Active" else "Keystore: Unavailable",
                            active = encryptionHealthy
                        )
                    }
                }
            }
        }

        TiviSectionCard(
            title = "Setup Wizard",
            subtitle = "Enable TiviKeys in Android system keyboard settings, select it as your active keyboard, then verify it in the built-in Test Lab."
        ) {
            // Each button's primary follows the IME flags so only the right next step is emphasised;
            // every button stays clickable. For example, isEnabled=true with isDefault=false
            // emphasises only the select button. With both flags true, only the Test Lab button of
            // the first three is emphasised.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // openInputMethodSettings reports whether it managed to open settings. When it
                // returns false, the notice sends the user to the manual instructions card further
                // down.
                TvActionButton(
                    label = stringResource(R.string.action_enable_ime),
                    onClick = {
                        val launched = ImeStatusHelper.openInputMethodSettings(context)
                        if (!launched) {
                            onShowNotice("Could not launch system settings automatically. Follow the manual steps below.")
                        }
                    },
                    testTagName = "setup_enable_ime_button",
                    icon = Icons.Default.Settings,
                    primary = !imeStatus.isEnabled
                )
                // showInputMethodPicker returns false when no picker was shown. The fallback
                // notice then gives the menu path for choosing the keyboard by hand.
                TvActionButton(
                    label = stringResource(R.string.action_select_ime),
                    onClick = {
                        val shown = ImeStatusHelper.showInputMethodPicker(context)
                        if (!shown) {
                            onShowNotice("Open Device Preferences → Keyboard → Current Keyboard to choose TiviKeys.")
                        }
                    },
                    testTagName = "setup_select_ime_button",
                    icon = Icons.Default.CheckCircle,
                    primary = imeStatus.isEnabled && !imeStatus.isDefault
                )
                // Only calls onOpenTestLab. Moving to the Test Lab is the caller's job.
                TvActionButton(
                    label = stringResource(R.string.action_open_test_lab),
                    onClick = onOpenTestLab,
                    testTagName = "setup_test_keyboard_button",
                    icon = Icons.Default.Keyboard,
                    primary = imeStatus.isEnabled && imeStatus.isDefault
                )
                // onRefreshStatus runs before the notice. The confirmation therefore appears after
                // the caller has been asked to reload, even though the new status only shows once
                // the caller recomposes.
                TvActionButton(
                    label = stringResource(R.string.action_refresh_status),
                    onClick = {
                        onRefreshStatus()
                        onShowNotice("Keyboard status refreshed")
                    },
                    testTagName = "setup_refresh_status_button",
                    icon = Icons.Default.Refresh,
                    primary = false
                )
                TvActionButton(
                    label = "Customize Appearance",
                    onClick = onOpenAppearance,
                    testTagName = "setup_open_appearance_button",
                    icon = Icons.Default.Tune,
                    primary = false
                )
            }
        }

        // The card appears only while consent is NOT_REQUESTED. Once the caller saves a choice and
        // passes updated settings, the whole card leaves the composition.
        if (settings.clipboardConsentState == ClipboardConsentState.NOT_REQUESTED) {
            TiviSectionCard(
                title = "Clipboard History",
                subtitle = "Allow TiviKeys to remember copied text locally on this device. Saved history is encrypted and is never intentionally collected from recognized password fields or Private Mode sessions."
            ) {
                // The upgrade warning is added only when settings flag a pending consent
                // migration. Otherwise the card shows just the general text and the two buttons.
                if (settings.legacyClipboardConsentMigrationPending) {
                    Text(
                        text = "Upgrade notice: Automatic clipboard history collection was paused during upgrade until you explicitly confirm below. Your existing saved and pinned clipboard entries and QuickText snippets have been preserved.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = TiviWarning
                    )
                }
                // Tells the user that manual paste and snippets still work whatever they choose,
                // so declining is not a loss of basic features.
                Text(
                    text = "Manual Paste Current and QuickText snippets always remain available even if you choose Not Now. You can change this anytime in Clipboard & QuickText.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = TiviTextSecondary
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Sends true, the consent to record clipboard history. Saving it and updating
                    // settings are left to the caller.
                    TvActionButton(
                        label = "Enable Clipboard History",
                        onClick = { onSetClipboardConsent(true) },
                        testTagName = "consent_enable_clipboard_button",
                        primary = false
                    )
                    // Sends false, which records a refusal rather than leaving consent
                    // unrequested. Once settings reflect that, the condition above hides this
                    // card.
                    TvActionButton(
                        label = "Not Now",
                        onClick = { onSetClipboardConsent(false) },
                        testTagName = "consent_decline_clipboard_button",
                        primary = false
                    )
                }
            }
        }

        TiviSectionCard(
            title = "Android TV / Google TV Manual Instructions",
            subtitle = "Some TV devices restrict direct jumps into Input Method Settings."
        ) {
            // The full manual guide comes from string resources, so its text can be localized
            // apart from the hard-coded English headings on this screen.
            Text(
                text = stringResource(R.string.manual_setup_guide),
                style = MaterialTheme.typography.bodyMedium,
                color = TiviTextPrimary
            )
            // Shows the component ID this keyboard expects, so the user can find it in system
            // lists that show raw IDs.
            Text(
                text = "IME Component ID: ${imeStatus.expectedImeId}",
                style = MaterialTheme.typography.labelMedium,
                color = TiviElectricBlue
            )
            // The current default ID appears only when it is non-blank. A blank value would
            // otherwise produce an empty label.
            if (imeStatus.currentDefaultImeId.isNotBlank()) {
                Text(
                    text = "Current System Default: ${imeStatus.currentDefaultImeId}",
                    style = MaterialTheme.typography.labelSmall,
                    color = TiviTextSecondary
                )
            }
        }
    }
}
