/*
 * Tests NuclearDownloadManager writing into GP3D_Nuclear_Downloads under the app-specific external
 * files directory. It also checks that a file name containing ../ writes nothing outside that
 * folder.
 */
package com.meltalor.browser

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NuclearDownloadManagerTest {
    private val controller = startLauncherActivity()
    private val activity = controller.get()
    private val manager = NuclearDownloadManager(activity)
    private val folder = File(activity.getExternalFilesDir(null), "GP3D_Nuclear_Downloads")

    @After
    fun destroy() {
        controller.destroy()
    }

    @Test
    fun savesDataUrlsAndTextInTheAppsOwnStorage() {
        // Base64 data URLs are decoded to raw bytes; percent-encoded ones are decoded to text.
        assertTrue(manager.nuclearDownload("data:application/octet-stream;base64,AAEC", "b.bin"))
        assertArrayEquals(byteArrayOf(0, 1, 2), File(folder, "b.bin").readBytes())
        assertTrue(manager.nuclearDownload("data:text/plain,Hello%2C%20world", "t.txt"))
        assertEquals("Hello, world", File(folder, "t.txt").readText())

        val results = LinkedBlockingQueue<Pair<Boolean, String>>()
        // Input that is not a URL is saved as the text itself. The result arrives through the
        // callback, possibly on another thread, so it is read from a blocking queue with a
        // timeout.
        manager.forceDownload("just some text", "p.txt") { ok, message -> results += ok to message }
        assertEquals(true to "🚀 NUCLEAR DOWNLOAD SUCCESSFUL", results.poll(5, TimeUnit.SECONDS))
        assertEquals("just some text", File(folder, "p.txt").readText())
    }

    @Test
    fun nameThatLeavesTheFolderIsWrittenNowhereOutside() {
        manager.nuclearDownload("escaped", "../x")
        // Checks beside each of these directories and searches the whole cache for the text, so a
        // write through ../x is caught wherever it landed.
        for (dir in listOf(folder, File(activity.filesDir, "downloads"), File(activity.cacheDir, "downloads"),
                File(activity.getExternalFilesDir(null), "TempDownloads"))) {
            assertFalse(File(dir.parentFile, "x").exists())
        }
        assertFalse(activity.cacheDir.walk().any { it.isFile && it.readText() == "escaped" })
    }
}
