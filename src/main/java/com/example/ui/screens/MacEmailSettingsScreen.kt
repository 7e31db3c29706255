/*
 * Renders a scrollable settings screen with two sections: an uppercase-hex toggle plus a list of
 * MAC prefix shortcuts, and a list of email domain shortcuts. The screen keeps no copy of the
 * settings. It reads the passed-in settings for display and sends every change out through its
 * callbacks, so the chips shown change only when a new settings value is passed in. Only the text
 * typed into each field and its error message live in local remembered state. Each add callback
 * returns a Boolean: true clears the field, false shows an error under it.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.data.TiviKeysSettings
import com.example.ui.components.TiviSectionCard
import com.example.ui.components.TvActionButton
import com.example.ui.components.TvToggleRow
import com.example.ui.components.tiviOutlinedTextFieldColors
import com.example.ui.components.tvFocusBringIntoView
import com.example.ui.theme.TiviBorder
import com.example.ui.theme.TiviElectricBlue
import com.example.ui.theme.TiviSurfaceElevated
import com.example.ui.theme.TiviTextPrimary
import com.example.ui.theme.TiviTextSecondary

/**
 * The opt-in is needed because FlowRow, used for both chip lists below, is marked with
 * ExperimentalLayoutApi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MacEmailSettingsScreen(
    settings: TiviKeysSettings,
    onUpdateSettings: ((TiviKeysSettings) -> TiviKeysSettings) -> Unit,
    onAddMacPrefix: (String) -> Boolean,
    onRemoveMacPrefix: (String) -> Unit,
    onResetMacPrefixes: () -> Unit,
    onAddEmailDomain: (String) -> Boolean,
    onRemoveEmailDomain: (String) -> Unit
) {
    // Plain remember keeps these values across recompositions only, so typed text and errors are
    // lost when the composable leaves the composition. Any keystroke sets the error back to null,
    // so an error shows only until the user edits the field again.
    var macInput by remember { mutableStateOf("") }
    var macError by remember { mutableStateOf<String?>(null) }
    
    var emailInput by remember { mutableStateOf("") }
    var emailError by remember { mutableStateOf<String?>(null) }

    // One vertical scroll covers both cards, so long chip lists push the email section further
    // down rather than scrolling on their own. The bottom padding keeps the last item clear of the
    // screen edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // --- 1. MAC Prefix Management ---
        TiviSectionCard(
            title = "MAC Address Mode Preferences",
            subtitle = "Configure reusable OUI prefix shortcuts shown in the temporary MAC entry keyboard. TiviKeys never forces a prefix or generates/spoofs device MAC addresses."
        ) {
            // The toggle passes an updater function rather than a finished settings object.
            // Whatever settings value that function is handed gets copied with only macUppercase
            // replaced, and all other fields are kept as they are.
            TvToggleRow(
                title = "Uppercase Hex Output (Default)",
                subtitle = "Format inserted MAC addresses as 00:1A:79:AB:CD:EF instead of lowercase",
                checked = settings.macUppercase,
                onCheckedChange = { isUp ->
                    onUpdateSettings { s -> s.copy(macUppercase = isUp) }
                },
                testTagName = "toggle_mac_uppercase"
            )

            // Input form for adding MAC prefix
            OutlinedTextField(
                value = macInput,
                onValueChange = {
                    macInput = it
                    macError = null
                },
                label = { Text("Enter MAC Address OUI Prefix (e.g. 00:1A:79)") },
                singleLine = true,
                isError = macError != null,
                supportingText = macError?.let { err -> { Text(err) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .tvFocusBringIntoView()
                    .testTag("mac_prefix_input"),
                colors = tiviOutlinedTextFieldColors()
            )

            // Top alignment keeps both buttons level along their top edge even if their heights
            // differ.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The screen does no validation itself and trusts the Boolean from onAddMacPrefix.
                // For example, if "00:1A:79" is accepted, the field empties. If "zz" is rejected,
                // the text stays so the user can correct it, and the message appears.
                TvActionButton(
                    label = "Add Prefix",
                    onClick = {
                        if (onAddMacPrefix(macInput)) {
                            macInput = ""
                            macError = null
                        } else {
                            // This text states the prefix rule, but the check is made only inside
                            // onAddMacPrefix. If that rule changes, this message must be edited to
                            // match.
                            macError = "Enter 1 to 5 hexadecimal byte pairs (e.g. 00:1A:79)"
                        }
                    },
                    testTagName = "add_mac_prefix_button",
                    icon = Icons.Default.Add,
                    primary = true
                )
                // Restore Defaults calls the reset callback directly and leaves macInput and
                // macError untouched, so any typed text or error still shows after a reset.
                TvActionButton(
                    label = "Restore Defaults",
                    onClick = onResetMacPrefixes,
                    testTagName = "reset_mac_prefixes_button",
                    icon = Icons.Default.RestartAlt,
                    primary = false
                )
            }

            // Display list of configured prefixes
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Chips follow the order of settings.macPrefixes. Test tags use the position in
                // the list, so they shift after a removal: removing the chip at index 0 makes the
                // next chip "remove_mac_prefix_0". Remove passes the prefix string, not its index,
                // so what happens to duplicate entries depends on onRemoveMacPrefix.
                settings.macPrefixes.forEachIndexed { index, prefix ->
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = TiviSurfaceElevated,
                        border = BorderStroke(1.dp, TiviBorder)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The prefix is shown exactly as stored. The macUppercase toggle does
                            // not change how these chips are displayed.
                            Text(
                                text = prefix,
                                style = MaterialTheme.typography.labelLarge,
                                color = TiviElectricBlue
                            )
                            // The Remove button sits beside the prefix text in one wrapped chip.
                            TvActionButton(
                                label = "Remove",
                                onClick = { onRemoveMacPrefix(prefix) },
                                testTagName = "remove_mac_prefix_$index",
                                icon = Icons.Default.Delete,
                                primary = false
                            )
                        }
                    }
                }
            }
        }

        // --- 2. Email Custom Domain Management ---
        TiviSectionCard(
            title = "Email Domain Shortcuts",
            subtitle = "Optional domain shortcut buttons shown in Email mode. Shortcuts only insert when explicitly pressed."
        ) {
            // This field follows the same pattern as the MAC field: each edit clears emailError,
            // and isError and the supporting text both come from that one nullable value.
            OutlinedTextField(
                value = emailInput,
                onValueChange = {
                    emailInput = it
                    emailError = null
                },
                label = { Text("Add custom domain") },
                singleLine = true,
                isError = emailError != null,
                supportingText = emailError?.let { err -> { Text(err) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .tvFocusBringIntoView()
                    .testTag("email_domain_input"),
                colors = tiviOutlinedTextFieldColors()
            )

            // As with MAC prefixes, whether a domain is valid is decided only by onAddEmailDomain.
            // A rejected entry stays in the field, and the message below appears.
            TvActionButton(
                label = "Add Email Shortcut",
                onClick = {
                    if (onAddEmailDomain(emailInput)) {
                        emailInput = ""
                        emailError = null
                    } else {
                        // The example shows a leading "@", but whether that character is required
                        // or stripped is up to the callback.
                        emailError = "Enter a valid domain like @example.com"
                    }
                },
                testTagName = "add_email_domain_button",
                icon = Icons.Default.Add,
                primary = true
            )

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The index-based test tags shift after a removal, just as for MAC chips. The
                // domain string, not the index, is what gets passed to onRemoveEmailDomain.
                settings.emailDomainShortcuts.forEachIndexed { index, domain ->
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = TiviSurfaceElevated,
                        border = BorderStroke(1.dp, TiviBorder)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text(
                                text = domain,
                                style = MaterialTheme.typography.labelLarge,
                                color = TiviTextPrimary
                            )
                            TvActionButton(
                                label = "Remove",
                                onClick = { onRemoveEmailDomain(domain) },
                                testTagName = "remove_email_domain_$index",
                                icon = Icons.Default.Delete,
                                primary = false
                            )
                        }
                    }
                }
            }

            // This note appears only when the list is empty. In that case the FlowRow above
            // renders no chips, so this line is the only content under the add button.
            if (settings.emailDomainShortcuts.isEmpty()) {
                Text(
                    text = "No custom email domains configured (defaults will be used).",
                    style = MaterialTheme.typography.bodyMedium,
                    color = TiviTextSecondary
                )
            }
        }
    }
}
