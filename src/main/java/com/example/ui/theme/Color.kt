package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// The TiviKeys palette: dark carbon surfaces with electric-blue accents. The Test Lab's native
// EditText colours are taken from the same values.
val TiviBackground = Color(0xFF0A111B)
val TiviSurface = Color(0xFF0F1824)
val TiviSurfaceElevated = Color(0xFF131E2C)
val TiviSurfaceHighest = Color(0xFF1B293B)
val TiviBorder = Color(0xFF28486E)
val TiviBlueContainer = Color(0xFF12365C)
val TiviBrightHighlight = Color(0xFF00A3FF)
val TiviElectricBlue = Color(0xFF3DB8FF)
val TiviTextPrimary = Color(0xFFE6E8EC)
val TiviTextSecondary = Color(0xFFA8B8CC)
val TiviWarning = Color(0xFFFFB547)
val TiviPrimaryBlue = Color(0xFF0B6BD3)
val TiviOnPrimaryBlue = Color(0xFFFFFFFF)
val TiviSuccess = Color(0xFF3DD68C)
