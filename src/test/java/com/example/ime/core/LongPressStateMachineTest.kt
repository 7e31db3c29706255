/*
 * Tests the long-press state machine with a fixed threshold of 500, in the same units as the
 * timestamps the caller passes. A press becomes a long press either when the timer callback
 * arrives at least 500 after press-down, or when a repeated key-down arrives that late. Either way
 * it fires once, and the following release reports no tap. A timer for a key that is no longer
 * pressed does nothing, and so does anything after a cancelled press.
 */
package com.example.ime.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LongPressStateMachineTest {

    @Test
    fun holdPastTheThresholdFiresOnceAndSwallowsTheTap() {
        val machine = LongPressStateMachine { 500L }
        machine.onPressDown("key_a", 1_000L, 0)
        // 499 after press-down is too soon; exactly 500 fires.
        assertFalse(machine.onTimerElapsed("key_a", 1_499L))
        assertTrue(machine.onTimerElapsed("key_a", 1_500L))
        assertFalse(machine.onTimerElapsed("key_a", 1_600L))
        assertFalse(machine.onPressUp("key_a"))

        // A remote's OK key held down arrives as repeated key-downs.
        machine.onPressDown("edit_del", 2_000L, 0)
        // Repeated key-downs come with rising counts; 300 after the first is too soon, while 520
        // fires.
        assertFalse(machine.onPressDown("edit_del", 2_300L, 1))
        assertTrue(machine.onPressDown("edit_del", 2_520L, 2))
        assertFalse(machine.onPressDown("edit_del", 2_600L, 3))
        assertFalse(machine.onPressUp("edit_del"))
    }

    @Test
    fun quickReleaseIsATapAndStaleTimersOrCancelledPressesDoNothing() {
        val machine = LongPressStateMachine { 500L }
        machine.onPressDown("key_a", 0L, 0)
        // A release before the threshold returns true, which counts as a tap.
        assertTrue(machine.onPressUp("key_a"))
        assertFalse(machine.onTimerElapsed("key_a", 600L))

        machine.onPressDown("key_b", 1_000L, 0)
        // A timer for key_a is ignored once key_b is pressed.
        assertFalse(machine.onTimerElapsed("key_a", 1_600L))
        // Pressing key_c replaces key_b, so key_b's timer and its release are both ignored.
        machine.onPressDown("key_c", 1_100L, 0)
        assertFalse(machine.onTimerElapsed("key_b", 1_700L))
        assertFalse(machine.onPressUp("key_b"))

        machine.onPressDown("key_d", 2_000L, 0)
        // After cancel, neither the timer nor the release of key_d reports anything.
        machine.onCancel()
        assertFalse(machine.onTimerElapsed("key_d", 2_600L))
        assertFalse(machine.onPressUp("key_d"))
    }
}
