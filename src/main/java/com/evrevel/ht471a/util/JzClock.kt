package com.evrevel.ht471a.util

import android.os.SystemClock

/** Seconds since it was made or last zeroed. */
class JzClock {
    private var start = SystemClock.elapsedRealtime()

    fun stop(): Double = (SystemClock.elapsedRealtime() - start) / 1000.0

    fun Zeroing() {
        start = SystemClock.elapsedRealtime()
    }
}
