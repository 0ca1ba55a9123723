/*
 * Polling helpers for Robolectric code whose work finishes on background threads and posts back to
 * the main looper; settle builds on waitFor to wait for a request counter to go quiet.
 */
package dev.cringe.nachtirc

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, its clock going with real time, until [condition] holds: the app's network
 * calls finish on other threads.
 */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Advancing the looper's clock runs posted and delayed work on the test thread, and the
        // sleep gives background threads real time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** Waits until the [requests] a stand-in has had stay the same for 300 ms, so no answer is still on its way to the app. */
fun settle(requests: () -> Int) {
    // Starting at -1 makes the first read count as a change, so the quiet window always starts
    // from a real value; any later change restarts it.
    var seen = -1
    var since = 0L
    waitFor {
        val count = requests()
        if (count != seen) { seen = count; since = System.nanoTime() }
        System.nanoTime() - since > 300_000_000
    }
}
