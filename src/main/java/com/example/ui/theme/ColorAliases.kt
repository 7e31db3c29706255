package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// camelCase names for the palette in Color.kt. They live in their own file because a `TiviX` and
// a `tiviX` property in one file would both compile to the JVM getter `getTiviX`.
val tiviBackground: Color get() = TiviBackground
val tiviSurface: Color get() = TiviSurface
val tiviSurfaceElevated: Color get() = TiviSurfaceElevated
val tiviSurfaceHighest: Color get() = TiviSurfaceHighest
val tiviBorder: Color get() = TiviBorder
val tiviBlueContainer: Color get() = TiviBlueContainer
val tiviBrightHighlight: Color get() = TiviBrightHighlight
val tiviElectricBlue: Color get() = TiviElectricBlue
val tiviTextPrimary: Color get() = TiviTextPrimary
val tiviTextSecondary: Color get() = TiviTextSecondary
val tiviWarning: Color get() = TiviWarning
val tiviPrimaryBlue: Color get() = TiviPrimaryBlue
val tiviOnPrimaryBlue: Color get() = TiviOnPrimaryBlue
val tiviSuccess: Color get() = TiviSuccess
