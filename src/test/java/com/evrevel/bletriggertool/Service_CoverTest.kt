/*
 * A Robolectric test of Service_Cover's delayed check. It starts the service and confirms that its
 * runnable is still queued at 4.9 s and gone by 5.1 s, with no activity started on that pass. It
 * then lists only a system UI process as running, starts the command again, and expects
 * LogoShowActivity to start 5.1 s later.
 */
package com.evrevel.bletriggertool

import android.app.ActivityManager
import android.os.Looper
import com.evrevel.bletriggertool.service_cover.Service_Cover
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Service_CoverTest {
    @Test
    fun startSchedulesTheCheckFiveSecondsLater() {
        val controller = Robolectric.buildService(Service_Cover::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertTrue(service.testHandler.hasCallbacks(service.runnable))
        // 4900 ms and then 200 ms more bracket the 5000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertTrue(service.testHandler.hasCallbacks(service.runnable))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(service.testHandler.hasCallbacks(service.runnable))
        assertNull("the app is running", shadowOf(service.application).nextStartedActivity)

        // Leaves only a process whose package list is com.android.systemui.
        shadowOf(service.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { pkgList = arrayOf("com.android.systemui") }))
        controller.startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100))
        assertEquals("com.evrevel.ht471a.LogoShowActivity", shadowOf(service.application).nextStartedActivity.component!!.className)
        // Destroying the service ends the test with nothing left queued.
        controller.destroy()
    }
}
