package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.stubs.AndroidKeyStoreStandIn

/** The application context of the running Robolectric test, with the keystore stand-in registered. */
internal fun appContext(): Context {
    AndroidKeyStoreStandIn.install()
    return ApplicationProvider.getApplicationContext()
}

/**
 * The repositories' getInstance singletons outlive a test (one sandbox per JVM); dropping them
 * makes the next getInstance bind to this test's application, as a fresh process would.
 */
internal fun dropRepositorySingletons() {
    listOf(
        SettingsRepository::class.java to "instance",
        ClipboardRepository::class.java to "instance",
        QuickTextRepository::class.java to "INSTANCE",
        EmoticonRepository::class.java to "INSTANCE",
    ).forEach { (owner, field) ->
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
