/*
 * Lists the three device kinds that DeviceFormFactorClassifier returns, each with a readable
 * label.
 */
package com.example.data

enum class DeviceCategory(val displayName: String) {
    TELEVISION("Android TV / Google TV"),
    PHONE("Smartphone"),
    TABLET("Tablet")
}
