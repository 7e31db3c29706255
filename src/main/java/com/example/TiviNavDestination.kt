/*
 * Enumerates the app's six screens, each with a display label and an icon. Declaration order
 * matters: the shell's compact bottom bar shows only the first five entries, so PRIVACY_ABOUT is
 * reachable there only through the header's Info button.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.Palette
import androidx.compose.ui.graphics.vector.ImageVector

enum class TiviNavDestination(val label: String, val icon: ImageVector) {
    HOME("Setup & Status", Icons.Default.Home),
    TEST_LAB("Test Lab", Icons.Default.Keyboard),
    APPEARANCE("Appearance", Icons.Default.Palette),
    CLIPBOARD("Clipboard & QuickText", Icons.Default.ContentPaste),
    MAC_EMAIL("MAC & Email", Icons.Default.Lan),
    PRIVACY_ABOUT("Privacy & About", Icons.Default.Info)
}
