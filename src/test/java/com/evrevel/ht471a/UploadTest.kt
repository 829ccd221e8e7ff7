/*
 * Follows a tire report into the day's log file and the posted SQL inserts. It then covers a
 * failed post held in the updateResult table until a later retry, the upload of the command
 * memory, and the upload task stack. session.reply sets how each post is answered, and later()
 * moves the main looper's clock forward to reach timed retries.
 */
package com.evrevel.ht471a

import android.os.Looper
import com.evrevel.orange_tpms_library.FormatConvert
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val session = AppSession()

    @After
    fun stop() = session.stop()

    private fun queued(): Int {
        var count = 0
        // count(*) yields one row, so the callback runs once and sets the count.
        OgPublic.getInstance.sqlite.query("select count(*) from updateResult") { count = it.getInt(0) }
        return count
    }

    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun recordsAreLoggedAndPostedAndAFailedPostIsQueuedAndSentAgain() {
        // Cleared first so that the later parse holds only this connection's entries.
        PublicBeans.tx_Command_Memory = ""
        session.connect()
        val log = File(session.app.getExternalFilesDir("logdata"), FormatConvert.DisplayToday() + ".txt")
        session.receiver.report(3)
        session.until { ",3,1A2B03,35,850," in log.readText() && session.posted.any { ",3,1A2B03,35,850," in it } }
        assertTrue(",Connected\n" in log.readText())
        assertTrue("---藍芽RSSI數值：-60 db," in log.readText())
        assertTrue(session.posted.all { it.startsWith("insert into `ht471memory`.datamemory") })

        // Answered "error", the post is kept in updateResult. After the answer becomes "success"
        // and 11 s pass, the queued row is sent again and removed, so the record is posted at
        // least twice.
        session.reply = "error"
        session.receiver.report(4)
        session.until { queued() > 0 }
        session.reply = "success"
        later(11)
        session.until { queued() == 0 }
        assertTrue(session.posted.count { ",4,1A2B04,35,850," in it } >= 2)

        val entries: List<Logdata> = Gson().fromJson(PublicBeans.tx_Command_Memory, object : TypeToken<List<Logdata>>() {}.type)
        assertEquals(listOf(session.receiver.name), entries.map { it.serial })
        assertTrue(entries[0].tx.lines().size > 10)
        // After a further 61 s, the logdata insert carrying the command memory is posted.
        later(61)
        session.until { session.posted.any { it.startsWith("insert into `ht471memory`.logdata") } }

        var ran = false
        // A task that throws must not stop the task queued after it from running.
        UploadService.stackUnitItems.add { throw IllegalStateException("a task that fails") }
        UploadService.stackUnitItems.add { ran = true }
        session.until { ran }
    }
}
