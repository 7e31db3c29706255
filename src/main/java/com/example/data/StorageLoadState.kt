/*
 * Names the phases of storage loading: in progress, usable, or blocked.
 */
package com.example.data

enum class StorageLoadState {
    LOADING,
    READY,
    UNAVAILABLE_ENCRYPTION,
    RECOVERY_REQUIRED
}
