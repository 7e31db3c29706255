/*
 * Holds two ready-made composable lambdas, a snackbar drawn in the elevated-surface colours and a
 * padded "Privacy & About" text label. Both are exposed as @JvmField values, so they are fields on
 * the object rather than getter calls.
 */
package com.example

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TiviBrightHighlight
import com.example.ui.theme.TiviSurfaceElevated
import com.example.ui.theme.TiviTextPrimary

internal object MainActivityComposables {
    @JvmField
    internal val themedSnackbar: @Composable (SnackbarData) -> Unit
    @JvmField
    internal val privacyAboutLabel: @Composable () -> Unit

    /**
     * Both vals are declared without initializers, so each must be assigned exactly once here
     * before the object is used.
     */
    init {
        themedSnackbar = @Composable { data ->
            Snackbar(
                snackbarData = data,
                containerColor = TiviSurfaceElevated,
                contentColor = TiviTextPrimary,
                actionColor = TiviBrightHighlight
            )
        }

        privacyAboutLabel = @Composable {
            Text(
                text = "Privacy & About",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                color = TiviTextPrimary,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
