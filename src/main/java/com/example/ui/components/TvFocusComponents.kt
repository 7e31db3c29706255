/*
 * Compose building blocks for a D-pad driven TV settings screen, styled with the Tivi theme
 * colors. A modifier scrolls an element into view with a vertical margin each time it gains focus.
 * The action button and the toggle row both attach that modifier. Each also keeps its own
 * remembered focus flag and picks its border, container and content colors from it. A text field
 * color set, a titled section card and a status pill complete the set, and no state is shared
 * between the components.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.example.ui.theme.TiviBackground
import com.example.ui.theme.TiviBlueContainer
import com.example.ui.theme.TiviBorder
import com.example.ui.theme.TiviBrightHighlight
import com.example.ui.theme.TiviElectricBlue
import com.example.ui.theme.TiviOnPrimaryBlue
import com.example.ui.theme.TiviPrimaryBlue
import com.example.ui.theme.TiviSuccess
import com.example.ui.theme.TiviSurface
import com.example.ui.theme.TiviSurfaceElevated
import com.example.ui.theme.TiviTextPrimary
import com.example.ui.theme.TiviTextSecondary
import com.example.ui.theme.TiviWarning

import kotlinx.coroutines.launch

/**
 * When the element gains focus, scrolls it into view with an extra vertical margin above and below.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.tvFocusBringIntoView(extraVerticalMarginDp: Dp = 32.dp): Modifier = composed {
    // The requester is remembered so the instance attached by bringIntoViewRequester below is the
    // same one asked to scroll later.
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // The margin is converted to pixels with the current density; for example, 32.dp at density 2
    // gives 64 px.
    val paddingPx = with(LocalDensity.current) { extraVerticalMarginDp.toPx() }
    // onSizeChanged keeps this at the element's latest measured size, so the scroll rectangle
    // matches the element; it stays Zero until the first layout.
    var sizePx by remember { mutableStateOf(IntSize.Zero) }
    // hasFocus is also true while a descendant holds focus. Remembering the previous value makes
    // the scroll fire only on the change from unfocused to focused, not on every focus callback
    // while focus stays inside.
    var hadFocus by remember { mutableStateOf(false) }
    bringIntoViewRequester(requester)
        .onSizeChanged { sizePx = it }
        .onFocusChanged { state ->
            val nowHasFocus = state.hasFocus
            if (nowHasFocus && !hadFocus) {
                // bringIntoView is a suspend call, so it runs in the composition-bound scope,
                // launched from the non-suspending focus callback.
                scope.launch {
                    // The rectangle is in the element's own coordinates, stretched by the margin
                    // above (negative top) and below. Width and height are kept at least 1 so an
                    // unmeasured element still gives a non-empty rectangle. A 200x48 px element
                    // with a 64 px margin gives Rect(0, -64, 200, 112).
                    val rect = Rect(
                        0f,
                        -paddingPx,
                        sizePx.width.toFloat().coerceAtLeast(1f),
                        sizePx.height.toFloat().coerceAtLeast(1f) + paddingPx,
                    )
                    requester.bringIntoView(rect)
                }
            }
            // This updates after the check so the next callback compares against the previous
            // state; losing focus sets it false, so the next focus gain scrolls again.
            hadFocus = nowHasFocus
        }
}

/**
 * Text and container colors are the same focused or unfocused, so only the border, label and
 * cursor mark focus. Error colors come from MaterialTheme, which is why this must be called from
 * composition.
 */
@Composable
fun tiviOutlinedTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TiviTextPrimary,
    unfocusedTextColor = TiviTextPrimary,
    focusedContainerColor = TiviSurfaceElevated,
    unfocusedContainerColor = TiviSurfaceElevated,
    focusedBorderColor = TiviBrightHighlight,
    unfocusedBorderColor = TiviBorder,
    focusedLabelColor = TiviElectricBlue,
    unfocusedLabelColor = TiviTextSecondary,
    cursorColor = TiviBrightHighlight,
    errorBorderColor = MaterialTheme.colorScheme.error,
    errorLabelColor = MaterialTheme.colorScheme.error,
    errorSupportingTextColor = MaterialTheme.colorScheme.error,
)

@Composable
fun TiviSectionCard(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied first, then the card is forced to full width.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = TiviSurface),
        border = BorderStroke(1.dp, TiviBorder),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = TiviTextPrimary, style = MaterialTheme.typography.titleLarge)
                // A null or blank subtitle is left out entirely, so spacedBy adds no empty 4dp gap
                // under the title.
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, color = TiviTextSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The content runs in the outer Column's scope, so its children get the same 12dp
            // spacing as the title block.
            content()
        }
    }
}

@Composable
fun TvActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTagName: String,
    icon: ImageVector? = null,
    primary: Boolean = true,
    danger: Boolean = false,
) {
    // This per-button flag is set by onFocusChanged below and drives every color and the border
    // width.
    var isFocused by remember { mutableStateOf(false) }
    // Branch order gives danger priority over primary. With primary=true and danger=true, an
    // unfocused button gets the error border and errorContainer fill, not blue.
    val borderColor = when {
        isFocused && danger -> TiviTextPrimary
        isFocused && primary -> TiviTextPrimary
        isFocused -> TiviBrightHighlight
        danger -> MaterialTheme.colorScheme.error
        primary -> TiviElectricBlue
        else -> TiviBorder
    }
    // Only the filled Button reads this value; the outlined branch below computes its own
    // container color, so the else case matters only for the composable's state, not for what is
    // drawn.
    val containerColor = when {
        isFocused && danger -> MaterialTheme.colorScheme.error
        isFocused && primary -> TiviBrightHighlight
        danger -> MaterialTheme.colorScheme.errorContainer
        primary -> TiviPrimaryBlue
        else -> TiviSurfaceElevated
    }
    val contentColor = when {
        // Danger buttons always use TiviTextPrimary, focused or not. Only primary, non-danger
        // buttons switch between the two blue-theme colors.
        isFocused && primary && !danger -> TiviBackground
        primary && !danger -> TiviOnPrimaryBlue
        else -> TiviTextPrimary
    }
    // The caller's modifier comes first, and the 48dp minimum height gives a comfortable target.
    val buttonModifier = modifier
        .heightIn(min = 48.dp)
        .tvFocusBringIntoView()
        .onFocusChanged { isFocused = it.isFocused }
        .testTag(testTagName)
    val shape = RoundedCornerShape(10.dp)
    // A focused button gets a thicker 2.5dp border so focus is visible on a TV, where there is no
    // pointer hover.
    val border = BorderStroke(if (isFocused) 2.5.dp else 1.dp, borderColor)

    // A danger button with primary=false still uses the filled Button, so the error colors apply
    // to it.
    if (primary || danger) {
        Button(
            onClick = onClick,
            modifier = buttonModifier,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = containerColor,
                contentColor = contentColor,
            ),
            border = border,
        ) {
            // The icon is optional; with a null contentDescription it is treated as decorative,
            // and the spacer only appears when an icon does.
            icon?.let {
                Icon(it, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    } else {
        // The non-primary, non-danger style switches its fill inline between the blue container
        // when focused and the elevated surface otherwise.
        OutlinedButton(
            onClick = onClick,
            modifier = buttonModifier,
            shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isFocused) TiviBlueContainer else TiviSurfaceElevated,
                contentColor = TiviTextPrimary,
            ),
            border = border,
        ) {
            icon?.let {
                Icon(it, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
fun TvToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    testTagName: String,
) {
    // Focus is tracked on the whole row, not on the switch, so the row's background and border
    // show focus.
    var isFocused by remember { mutableStateOf(false) }
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
        .tvFocusBringIntoView()
        .onFocusChanged { isFocused = it.isFocused }
        .testTag(testTagName)
    // The whole surface is the click target and toggles by passing the opposite of the current
    // checked value; the caller owns the state and must feed the new value back in.
    Surface(
        onClick = { onCheckedChange(!checked) },
        modifier = rowModifier,
        shape = RoundedCornerShape(10.dp),
        color = if (isFocused) TiviBlueContainer else TiviSurfaceElevated,
        border = BorderStroke(if (isFocused) 2.5.dp else 1.dp, if (isFocused) TiviBrightHighlight else TiviBorder),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 1f weight lets the text take the remaining width, so the switch keeps its own
            // size and long titles wrap.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(title, color = TiviTextPrimary, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = TiviTextSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            // With a null onCheckedChange the Switch only displays the state. The row click is the
            // one toggle path, and the switch does not become a separate focus stop.
            Switch(
                checked = checked,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = TiviOnPrimaryBlue,
                    checkedTrackColor = TiviPrimaryBlue,
                    checkedBorderColor = TiviElectricBlue,
                    uncheckedThumbColor = TiviTextSecondary,
                    uncheckedTrackColor = TiviSurface,
                    uncheckedBorderColor = TiviBorder,
                ),
            )
        }
    }
}

@Composable
fun StatusPill(
    label: String,
    active: Boolean,
    activeColor: Color = TiviSuccess,
    inactiveColor: Color = TiviWarning,
) {
    // For example, active=false with the defaults uses TiviWarning for the fill, border and text.
    val color = if (active) activeColor else inactiveColor
    // The same color is applied at 16% alpha for the fill and 68% for the border, while the text
    // below uses it at full strength.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.16f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.68f)),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = color,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
