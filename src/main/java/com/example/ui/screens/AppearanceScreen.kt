/*
 * Renders the keyboard appearance settings screen as a scrolling column of section cards, each
 * control bound to one field of an immutable TiviKeysSettings value. The screen holds no settings
 * of its own: it reads the current settings to mark selections and sends every change up as a
 * transform passed to onUpdateSettings, which returns a copy with one field altered. Private
 * helpers draw the theme cards, the colour swatches, a miniature keyboard preview built from the
 * selected theme's palette, and the minus/plus stepper rows used for numeric values. Reset is
 * handed to onResetSettings unchanged.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.FocusIndicatorStyle
import com.example.data.KeyboardThemePalette
import com.example.data.PrimaryKeyboardLayout
import com.example.data.ThemeManager
import com.example.data.TiviKeysSettings
import com.example.data.TiviKeysThemeId
import com.example.ui.components.TiviSectionCard
import com.example.ui.components.TvActionButton
import com.example.ui.components.TvToggleRow
import com.example.ui.components.tvFocusBringIntoView
import com.example.ui.theme.TiviBlueContainer
import com.example.ui.theme.TiviBorder
import com.example.ui.theme.TiviBrightHighlight
import com.example.ui.theme.TiviElectricBlue
import com.example.ui.theme.TiviSurfaceElevated
import com.example.ui.theme.TiviTextPrimary
import com.example.ui.theme.TiviTextSecondary
import kotlin.math.roundToInt

/**
 * Appearance settings: primary layout, themes, sizing, focus style and
 * navigation / typing defaults.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppearanceScreen(
    settings: TiviKeysSettings,
    onUpdateSettings: (
        (TiviKeysSettings) -> TiviKeysSettings,
    ) -> Unit,
    onResetSettings: () -> Unit
) {
    // verticalScroll comes before padding, so the 40 dp bottom padding is inside the scrolled
    // content and lets the last button scroll clear of the screen edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Choosing a layout here rewrites primaryLayout only; the number-row toggle in the same
        // card writes standardShowNumberRow and is shown whichever layout is selected.
        TiviSectionCard(
            title = "Primary Keyboard Layout",
            subtitle = "Switch anytime using the header selector (IPTV / STD) left of the privacy shield. Both layouts share themes, clipboard, QuickText, and Emoji Center."
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One button per PrimaryKeyboardLayout entry, in declaration order; the button
                // whose layout equals settings.primaryLayout is drawn as primary, marking the
                // current choice.
                PrimaryKeyboardLayout.entries.forEach { layout ->
                    TvActionButton(
                        label = "${layout.displayName} (${layout.shortLabel})",
                        onClick = {
                            onUpdateSettings {
                                // Only primaryLayout changes; copy carries every other field of
                                // the incoming settings over as it is.
                                it.copy(
                                    primaryLayout = layout
                                )
                            }
                        },
                        primary = settings.primaryLayout == layout,
                        testTagName = "primary_layout_${layout.name}"
                    )
                }
            }
            Text(
                text = "Fresh installs default to IPTV Connect on Android TV / Google TV and Standard on phones and tablets. Selecting a layout here or on the keyboard header overrides device defaults and persists across restarts.",
                color = TiviTextSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            // This toggle is stored apart from primaryLayout, so switching layouts leaves its
            // value as it was.
            TvToggleRow(
                title = "Show Number Row (Standard Mode)",
                subtitle = "Display a dedicated 1–0 row above QWERTY in Standard Mode. Applies only to Standard Mode and recalculates keyboard height cleanly.",
                checked = settings.standardShowNumberRow,
                onCheckedChange = { enabled ->
                    onUpdateSettings { it.copy(standardShowNumberRow = enabled) }
                },
                testTagName = "toggle_standard_number_row"
            )
        }

        // The selected themeId drives both the preview and which card is marked selected, so
        // picking a card updates both on the next recomposition.
        TiviSectionCard(
            title = "Keyboard Themes",
            subtitle = "Choose from four distance-readable color palettes shared across IPTV Connect and Standard layouts (Carbon is default on fresh installs)."
        ) {
            // Live preview of the currently selected theme.
            MiniKeyboardThemePreview(settings.themeId)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The set and order of cards come from ThemeManager.allThemes(); the preview above
                // reads settings.themeId directly and does not depend on this list.
                ThemeManager.allThemes().forEach { theme ->
                    ThemeChoiceCard(
                        themeId = theme,
                        selected = settings.themeId == theme,
                        onSelect = {
                            onUpdateSettings { it.copy(themeId = theme) }
                        }
                    )
                }
            }
        }

        // Scale labels show the value rounded to the nearest whole percent, so a float that lands
        // just under a whole percent still shows that percent.
        TiviSectionCard(
            title = "Sizing, Spacing & Focus Style",
            subtitle = "Adjust height, key text size, key gaps, and D-pad focus appearance."
        ) {
            // Convert scale values to readable percentages.
            StepperRow(
                title = "Keyboard Height Scale",
                valueLabel = "${(settings.keyboardScale * 100).roundToInt()}%",
                onDecrease = { onUpdateSettings { it.copy(keyboardScale = it.keyboardScale - 0.05f) } },
                onIncrease = { onUpdateSettings { it.copy(keyboardScale = it.keyboardScale + 0.05f) } },
                tagPrefix = "scale"
            )
            // Each step is computed from the settings handed to the transform, not from the
            // settings captured when this row was composed. Same ±0.05 step as height: 1.0 shows
            // 100%, one press of plus gives 1.05f, which multiplies to about 104.99999 and rounds
            // to 105%.
            StepperRow(
                title = "Key Text Size",
                valueLabel = "${(settings.keyTextScale * 100).roundToInt()}%",
                onDecrease = { onUpdateSettings { it.copy(keyTextScale = it.keyTextScale - 0.05f) } },
                onIncrease = { onUpdateSettings { it.copy(keyTextScale = it.keyTextScale + 0.05f) } },
                tagPrefix = "text_scale"
            )
            // toInt truncates rather than rounds, so a spacing of 4.9 would read 4 dp; stepping by
            // whole units from a whole value keeps label and value equal.
            StepperRow(
                title = "Key Spacing",
                valueLabel = "${settings.keySpacingDp.toInt()} dp",
                onDecrease = { onUpdateSettings { it.copy(keySpacingDp = it.keySpacingDp - 1f) } },
                onIncrease = { onUpdateSettings { it.copy(keySpacingDp = it.keySpacingDp + 1f) } },
                tagPrefix = "key_spacing"
            )
            // Steps of 50 ms on the integer threshold, so 500 becomes 450 or 550; the label prints
            // the raw number with no conversion.
            StepperRow(
                title = "Long-Press Timing",
                valueLabel = "${settings.longPressThresholdMs} ms",
                onDecrease = { onUpdateSettings { it.copy(longPressThresholdMs = it.longPressThresholdMs - 50) } },
                onIncrease = { onUpdateSettings { it.copy(longPressThresholdMs = it.longPressThresholdMs + 50) } },
                tagPrefix = "long_press"
            )
            Text(text = "Focus Indicator Style", color = TiviTextPrimary, style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same pattern as the layout buttons: one button per FocusIndicatorStyle entry,
                // the one equal to settings.focusStyle drawn as primary, and a press writes only
                // focusStyle.
                FocusIndicatorStyle.entries.forEach { style ->
                    TvActionButton(
                        label = style.displayName,
                        onClick = { onUpdateSettings { it.copy(focusStyle = style) } },
                        primary = settings.focusStyle == style,
                        testTagName = "focus_style_${style.name}"
                    )
                }
            }
        }

        // Every toggle in this card passes its new checked state straight into one Boolean field;
        // none of them reads or changes another field.
        TiviSectionCard(
            title = "Navigation, Audio & Typing Defaults",
            subtitle = "Connect defaults to lowercase typing for URLs, usernames, emails, and passwords."
        ) {
            // These toggles use fixed test tags, unlike the enum-derived tags above, so tests find
            // them by the same name whatever layout or theme is selected.
            TvToggleRow(
                title = "Horizontal Circular Wrap",
                subtitle = "Wrap left/right edges across each keyboard row",
                checked = settings.circularHorizontalNav,
                onCheckedChange = { on ->
                    onUpdateSettings { it.copy(circularHorizontalNav = on) }
                },
                testTagName = "toggle_circular_h"
            )
            TvToggleRow(
                title = "Vertical Circular Wrap",
                subtitle = "Wrap between the top toolbar and bottom utility dock",
                checked = settings.circularVerticalNav,
                onCheckedChange = { on ->
                    onUpdateSettings { it.copy(circularVerticalNav = on) }
                },
                testTagName = "toggle_circular_v"
            )
            TvToggleRow(
                title = "Keypress Sound",
                subtitle = "Subtle system key click sound (disabled by default)",
                checked = settings.keypressSoundEnabled,
                onCheckedChange = { on ->
                    onUpdateSettings { it.copy(keypressSoundEnabled = on) }
                },
                testTagName = "toggle_keypress_sound"
            )
            TvToggleRow(
                title = "Minimal Transition Animations",
                subtitle = "Keep disabled for maximum instant-focus responsiveness",
                checked = settings.animationsEnabled,
                onCheckedChange = { on ->
                    onUpdateSettings { it.copy(animationsEnabled = on) }
                },
                testTagName = "toggle_animations"
            )
            TvToggleRow(
                title = "Default Uppercase (Caps Lock on open)",
                subtitle = "Keep off for lowercase default in Connect mode (always off in passwords)",
                checked = settings.defaultUppercase,
                onCheckedChange = { on ->
                    onUpdateSettings { it.copy(defaultUppercase = on) }
                },
                testTagName = "toggle_default_uppercase"
            )
            TvToggleRow(
                title = "Auto-Close Emoji Center After Insert",
                subtitle = "Automatically return to main keyboard after inserting an emoji (keep off to insert multiple emojis consecutively)",
                checked = settings.returnToConnectAfterEmoticon,
                onCheckedChange = { on ->
                    onUpdateSettings { it.copy(returnToConnectAfterEmoticon = on) }
                },
                testTagName = "toggle_return_after_face"
            )
            // Reset does not go through onUpdateSettings: onResetSettings gets no transform, so
            // which values count as defaults is decided by the caller.
            TvActionButton(
                label = "Reset All Settings to Defaults",
                onClick = onResetSettings,
                icon = Icons.Default.RestartAlt,
                primary = false,
                testTagName = "reset_settings_button"
            )
        }
    }
}

/**
 * Draws one selectable theme card whose fill shows selection and whose border shows focus and
 * selection together.
 */
@Composable
private fun ThemeChoiceCard(
    themeId: TiviKeysThemeId,
    selected: Boolean,
    onSelect: () -> Unit
) {
    // The palette is looked up on every recomposition; only the four swatches read it, while the
    // card's own fill and border use the app's fixed theme colours.
    val palette = ThemeManager.paletteFor(themeId)
    // Focus is local UI state remembered per card in composition, not part of settings; it starts
    // false and changes only through the focus callback below.
    var isFocused by remember { mutableStateOf(false) }
    // Surface is given onClick, which makes it the card's one focus stop; onFocusChanged reports
    // the focus state of that clickable node.
    Surface(
        onClick = onSelect,
        modifier = Modifier
            .tvFocusBringIntoView()
            .onFocusChanged { isFocused = it.isFocused }
            .testTag("theme_card_${themeId.name}"),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) TiviBlueContainer else TiviSurfaceElevated,
        border = BorderStroke(
            width = when {
                // Width is 2.5 dp when the card is focused, selected or both, and 1 dp only when
                // neither holds.
                isFocused || selected -> 2.5.dp
                else -> 1.dp
            },
            color = when {
                // Focus is tested first, so a card that is both selected and focused shows the
                // bright highlight; the electric blue appears only on a selected card without
                // focus.
                isFocused -> TiviBrightHighlight
                selected -> TiviElectricBlue
                else -> TiviBorder
            }
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Four palette swatches.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The swatches sample the background, normal key, secondary key and focused key
                // colours from the palette, left to right.
                SwatchDot(Color(palette.background))
                SwatchDot(Color(palette.keyBackground))
                SwatchDot(Color(palette.secondaryKeyBackground))
                SwatchDot(Color(palette.focusedKeyBackground))
            }
            Text(themeId.displayName, color = TiviTextPrimary, style = MaterialTheme.typography.titleMedium)
            Text(themeId.subtitle, color = TiviTextSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Draws a small rounded colour block with no content, so its size comes from the modifiers alone:
 * 14 dp tall and 20 dp wide from 10 dp of padding on each side.
 */
@Composable
private fun SwatchDot(color: Color) {
    // background is applied before padding, so the colour fills the whole 20 by 14 dp area,
    // padding included.
    Box(
        modifier = Modifier
            .height(14.dp)
            .background(color, RoundedCornerShape(4.dp))
            .padding(horizontal = 10.dp)
    )
}

/**
 * Draws a fixed miniature keyboard for the given theme; every colour in it comes from
 * ThemeManager.paletteFor, none from the app's own theme constants.
 */
@Composable
private fun MiniKeyboardThemePreview(themeId: TiviKeysThemeId) {
    val palette = ThemeManager.paletteFor(themeId)
    // The outer card uses the palette's background and surfaceBorder, so the preview keys sit on
    // the theme's own backdrop.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color(palette.background),
        border = BorderStroke(1.2.dp, Color(palette.surfaceBorder))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // SpaceBetween pushes the name to the left edge and the theme label to the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "TiviKeys",
                    color = Color(palette.accentText),
                    style = MaterialTheme.typography.titleMedium
                )
                // The theme name is uppercased for the label, so a displayName of "Carbon" would
                // read "CARBON · PREVIEW".
                Text(
                    "${themeId.displayName.uppercase()} · PREVIEW",
                    color = Color(palette.textSecondary),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Shortcut row preview
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Four shortcut keys with weight 1f each share the row width equally after the 6
                // dp gaps; they use the secondary key colour and pass no border, so
                // PreviewMiniKey's transparent default applies.
                listOf("http://", "https://", ".com", ".net").forEach { s ->
                    PreviewMiniKey(
                        label = s,
                        bg = Color(palette.secondaryKeyBackground),
                        fg = Color(palette.textPrimary),
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            // Letter row with a focused key
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Nine letter and digit keys split the row equally; only "g" is drawn as focused,
                // so the preview always shows one focused key in the same place.
                listOf("a", "s", "d", "f", "g", "h", "j", "4", "5").forEach { s ->
                    val isFocus = s == "g"
                    // The focused key swaps all three colours (fill, text and border) to the
                    // palette's focused values; the other keys use the normal key values.
                    PreviewMiniKey(
                        label = s,
                        bg = Color(if (isFocus) palette.focusedKeyBackground else palette.keyBackground),
                        fg = Color(if (isFocus) palette.focusedTextColor else palette.textPrimary),
                        modifier = Modifier.weight(1f),
                        border = if (isFocus) Color(palette.focusedKeyBorder) else Color(palette.keyBorder)
                    )
                }
            }
        }
    }
}

/**
 * Draws one preview key of fixed 30 dp height; the caller's modifier is extended rather than
 * replaced, so the weight passed in by the row still applies.
 */
@Composable
private fun PreviewMiniKey(
    label: String,
    bg: Color,
    fg: Color,
    modifier: Modifier = Modifier,
    border: Color = Color.Transparent
) {
    // The stroke is always 1.5 dp wide; with the transparent default colour it draws nothing
    // visible.
    Surface(
        modifier = modifier.height(30.dp),
        shape = RoundedCornerShape(6.dp),
        color = bg,
        border = BorderStroke(1.5.dp, border)
    ) {
        // The Box centres the label within the key's area.
        Box(contentAlignment = Alignment.Center) {
            Text(label, color = fg, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Lays out a title, a value and minus/plus buttons; it only shows valueLabel and forwards presses,
 * so all arithmetic and formatting stay with the caller.
 */
@Composable
private fun StepperRow(
    title: String,
    valueLabel: String,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    tagPrefix: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all leftover width, so the buttons and value stay at the
        // right edge even when the title is long.
        Text(title, color = TiviTextPrimary, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Test tags are built from tagPrefix, so "scale" gives scale_dec and scale_inc and
            // each stepper's buttons get distinct tags.
            TvActionButton(label = "−", onClick = onDecrease, primary = false, testTagName = "${tagPrefix}_dec")
            // The value text has no fixed width, so the plus button shifts as the label grows, for
            // example from 95% to 100%.
            Text(valueLabel, color = TiviElectricBlue, style = MaterialTheme.typography.labelLarge)
            TvActionButton(label = "+", onClick = onIncrease, primary = false, testTagName = "${tagPrefix}_inc")
        }
    }
}
