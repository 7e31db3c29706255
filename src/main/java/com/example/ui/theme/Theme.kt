package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val TiviDarkColorScheme = darkColorScheme(
    primary = TiviPrimaryBlue,
    onPrimary = TiviOnPrimaryBlue,
    primaryContainer = TiviBlueContainer,
    onPrimaryContainer = TiviTextPrimary,
    secondary = TiviElectricBlue,
    onSecondary = TiviBackground,
    background = TiviBackground,
    onBackground = TiviTextPrimary,
    surface = TiviSurface,
    onSurface = TiviTextPrimary,
    surfaceVariant = TiviSurfaceElevated,
    onSurfaceVariant = TiviTextSecondary,
    outline = TiviBorder,
    error = Color(0xFFFF6B6B),
    onError = TiviBackground,
    errorContainer = Color(0xFF4A1C22),
    onErrorContainer = TiviTextPrimary,
)

/**
 * The app is always dark, whatever the system setting; Material's default type scale supplies the
 * display, headline, title, label and body styles the screens read.
 */
@Composable
fun TiviKeysTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = TiviDarkColorScheme,
        typography = Typography(),
        content = content,
    )
}
