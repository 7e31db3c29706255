/*
 * Tracks one key press through down, repeat, timer, up and cancel events, and decides whether a
 * long press or a short press fires; at most one fires per press. A down with repeatCount 0
 * records the key and start time. Later repeats or timer callbacks fire the long press once the
 * threshold has passed, but only for the key still held.
 */
package com.example.ime.core

/**
 * Pairs a long-press callback with the exact key-down that owns the pointer
 * sequence. Callbacks that belong to an older sequence are ignored.
 */
class LongPressStateMachine(
    private val thresholdMsProvider: () -> Long = { 500L }
) {
    private var isPressed = false
    private var pressedKeyId: String? = null
    private var pressDownTimeMs: Long = 0L
    private var longPressFired = false
    private var cancelled = false

    val activePressedKeyId: String? get() = if (isPressed) pressedKeyId else null
    val didFireLongPress: Boolean get() = longPressFired

    fun onPressDown(keyId: String, nowMs: Long, repeatCount: Int): Boolean {
        // Example with the default 500ms threshold: down at 1000 and a repeat at 1500 fires; a
        // repeat at 1400 does not.
        if (repeatCount > 0) {
            val elapsed = nowMs - pressDownTimeMs
            if (
                isPressed &&
                !longPressFired &&
                !cancelled &&
                pressedKeyId == keyId &&
                elapsed >= thresholdMsProvider()
            ) {
                longPressFired = true
                return true
            }
            return false
        }

        isPressed = true
        pressedKeyId = keyId
        pressDownTimeMs = nowMs
        longPressFired = false
        cancelled = false
        return false
    }

    fun onTimerElapsed(keyId: String, nowMs: Long): Boolean {
        if (
            !isPressed ||
            cancelled ||
            longPressFired ||
            pressedKeyId != keyId
        ) return false
        val elapsed = nowMs - pressDownTimeMs
        if (elapsed < thresholdMsProvider()) return false
        longPressFired = true
        return true
    }

    // A short press is reported only for the held key when no long press fired; state is cleared
    // either way.
    fun onPressUp(keyId: String): Boolean {
        val shouldTriggerShortPress =
            isPressed &&
            !longPressFired &&
            !cancelled &&
            pressedKeyId == keyId
        reset()
        return shouldTriggerShortPress
    }

    fun onCancel() {
        cancelled = true
        reset()
    }

    fun reset() {
        isPressed = false
        pressedKeyId = null
        pressDownTimeMs = 0L
        longPressFired = false
        cancelled = false
    }
}
