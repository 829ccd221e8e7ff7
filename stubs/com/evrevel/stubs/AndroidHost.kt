/*
 * Stand-in for the part of Android that hosts the app, for runs under Robolectric: it creates the
 * services the app starts and hands their binders to whoever binds them, creates the activities
 * the app starts, and runs the main thread while the app's own threads work.
 */
package com.evrevel.stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object AndroidHost {
    /** Creates each service the app started and lets bindService reach it. */
    fun startServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            val service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
            runCatching { service.onBind(intent) }.getOrNull()?.let {
                app.setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, it)
            }
        }
    }

    /** Creates, starts and resumes the activity the intent names. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The activity the given one started last, created and resumed. */
    fun <T : Activity> next(from: Activity): T = launch(shadowOf(from).nextStartedActivity)

    /**
     * Runs the main thread, letting its clock follow real time, until done() holds or the time
     * (seconds) is up; returns done().
     */
    fun runUntil(seconds: Double = 20.0, done: () -> Boolean): Boolean {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        var last = System.nanoTime()
        while (System.nanoTime() < end) {
            main.idle()
            if (done()) return true
            Thread.sleep(5)
            val now = System.nanoTime()
            main.idleFor(Duration.ofNanos(now - last))
            last = now
        }
        main.idle()
        return done()
    }
}
