package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.example.ui.MainViewModel
import com.example.ui.theme.TiviKeysTheme

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes the model to this activity, so the same instance survives configuration
     * changes.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TiviKeysTheme {
                TiviKeysAppShell(viewModel)
            }
        }
    }

    /**
     * IME status can change while the activity is in the background, so it is re-read on every
     * resume.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshImeStatus()
    }
}
