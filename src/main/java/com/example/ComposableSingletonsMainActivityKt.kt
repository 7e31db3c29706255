package com.example

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.tiviBrightHighlight
import com.example.ui.theme.tiviSurfaceElevated
import com.example.ui.theme.tiviTextPrimary

/**
 * Holds composable lambdas built once in init, so every use shares one instance instead of
 * allocating a new lambda on each recomposition.
 */
internal object ComposableSingletonsMainActivityKt {
    @JvmField
    internal val lambda744084346: @Composable (SnackbarData) -> Unit
    @JvmField
    internal val lambda181001555: @Composable () -> Unit

    init {
        // Snackbar content with themed colors for the container, the message text and the action,
        // applied to each shown SnackbarData.
        lambda744084346 = @Composable { data ->
            Snackbar(
                snackbarData = data,
                containerColor = tiviSurfaceElevated,
                contentColor = tiviTextPrimary,
                actionColor = tiviBrightHighlight
            )
        }

        // Fixed label styled with the theme's primary text color.
        lambda181001555 = @Composable {
            Text(
                text = "Privacy & About",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                color = tiviTextPrimary,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
