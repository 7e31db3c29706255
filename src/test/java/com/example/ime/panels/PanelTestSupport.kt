package com.example.ime.panels

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.example.ime.ImeRig
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A finger held on [keyId] (a key or a panel cell) past the long-press time, then lifted. */
fun ImeRig.longTap(keyId: String) {
    if (view.width == 0 || view.isLayoutRequested) layout()
    val r = view.boundsOf(keyId) ?: error("no $keyId in ${state.mode}")
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(state.settings.longPressThresholdMs + 50))
    view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0))
    idle()
}
