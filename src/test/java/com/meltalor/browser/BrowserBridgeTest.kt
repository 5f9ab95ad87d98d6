/*
 * Calls the BrowserBridge that MainActivity registers on its WebView directly, as page script
 * would, and parses each JSON string it returns. Saves and reads go through a GP3D-Downloads
 * folder in the public Downloads directory. Storage is set to mounted before each test, and one
 * test unmounts it to check refusal. Device, toast and URL helper methods are checked against
 * Robolectric's shadows.
 */
package com.meltalor.browser

import android.app.DownloadManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.net.Uri
import android.os.Environment
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserBridgeTest {
    private val controller = startLauncherActivity()
    private val activity = controller.get()
    /**
     * Taken from the WebView's registered interfaces under the name pages use, so the test drives
     * the same instance a page would.
     */
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("BrowserBridge") as BrowserBridge
    /**
     * A getter, so the path is looked up again on every use.
     */
    private val folder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GP3D-Downloads")

    @Before
    fun mount() {
        // The bridge refuses to write when storage is not mounted, as the last check of the
        // refusal test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun destroy() {
        controller.destroy()
    }

    private fun json(result: String) = JSONObject(result)

    @Test
    fun pageSavesDataIntoTheDownloadsFolder() {
        // A base64 data URL is decoded and written under the given name, and the JSON reports the
        // full path.
        val first = json(bridge.downloadDataUrl("data:text/plain;base64,SGVsbG8=", "a.txt"))
        assertEquals("Hello", File(first.getString("path")).readText())
        assertEquals(File(folder, "a.txt").path, first.getString("path"))
        // A plain data URL is percent-decoded: 'a%2Cb%0A1' becomes 'a,b', a newline, then '1'.
        assertEquals("a,b\n1", File(folder, "t.csv").also { bridge.downloadBlobData("data:text/csv,a%2Cb%0A1", "t.csv") }.readText())

        val again = json(bridge.downloadDataUrl("data:text/plain;base64,QnllCg==", "a.txt"))
        // A second save under a taken name gets a suffix of digits, underscores or dashes before
        // the extension, and the first file keeps its content.
        assertTrue(again.getString("filename").matches(Regex("a_[0-9_-]+\\.txt")))
        assertEquals("Hello", File(folder, "a.txt").readText())

        assertTrue(File(json(bridge.testDownload()).getString("path")).readText().startsWith("GP3D Download Test"))
        assertTrue(File(folder, "p.txt").also { bridge.testFilenamePassthrough("p.txt") }.readText().contains("Requested filename: p.txt"))
    }

    @Test
    fun pageSaveRefusesBadNamesUrlsAndUnmountedStorage() {
        val data = "data:text/plain,x"
        // A blank name, a name climbing out with ../, a non-data URL and unmounted storage each
        // give success false, and nothing is written beside the folder.
        assertFalse(json(bridge.downloadDataUrl(data, " ")).getBoolean("success"))
        assertFalse(json(bridge.downloadDataUrl(data, "../x")).getBoolean("success"))
        assertFalse(File(folder.parentFile, "x").exists())
        assertFalse(json(bridge.downloadDataUrl("https://example.com/x", "y.txt")).getBoolean("success"))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        assertFalse(json(bridge.downloadDataUrl(data, "z.txt")).getBoolean("success"))
    }

    @Test
    fun pageReadsTheDownloadsFolder() {
        bridge.downloadDataUrl("data:text/plain,hi%20there", "r.txt")
        val dir = json(bridge.getDownloadsDirectory())
        assertEquals(folder.absolutePath, dir.getString("path"))
        assertTrue(dir.getBoolean("exists"))
        val files = json(bridge.listDownloadedFiles()).getJSONArray("files")
        assertEquals(listOf("r.txt"), (0 until files.length()).map { files.getJSONObject(it).getString("name") })

        assertEquals("hi there", json(bridge.readFileContent("r.txt")).getString("content"))
        assertFalse(json(bridge.readFileContent("none.txt")).getBoolean("success"))
        // The extension check ignores case: CSV counts as supported, png does not.
        assertTrue(json(bridge.validateFileType("data.CSV")).getBoolean("isSupported"))
        assertFalse(json(bridge.validateFileType("pic.png")).getBoolean("isSupported"))

        assertTrue(json(bridge.openFile("r.txt")).getBoolean("success"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.fromFile(File(folder, "r.txt")), opened.data)
        assertEquals("File not found: none.txt", json(bridge.openFile("none.txt")).getString("error"))
    }

    @Test
    fun pageHandsAUrlToTheSystemDownloader() {
        val result = json(bridge.downloadFile("https://example.com/f.zip", "f.zip"))
        assertTrue(result.toString(), result.getBoolean("success"))
        // The returned downloadId finds the queued DownloadManager request, whose destination is
        // inside the same folder.
        val request = shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(result.getLong("downloadId"))
        assertEquals(Uri.parse("https://example.com/f.zip"), shadowOf(request).uri)
        assertEquals(Uri.fromFile(File(folder, "f.zip")), shadowOf(request).destination)
    }

    @Test
    fun pageListsAudioDevices() {
        activity.shadowAudioManager().setInputDevices(listOf(
            audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Phone"),
            audioDevice(AudioDeviceInfo.TYPE_USB_HEADSET, 2, "Acme")))
        activity.shadowAudioManager().setOutputDevices(listOf(audioDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 3, "Speaker")))

        // Of the two inputs, only the USB headset counts as a USB microphone.
        val usb = json(bridge.detectUsbMicrophones())
        assertEquals(1, usb.getInt("usbMicrophoneCount"))
        assertEquals("Acme", usb.getJSONArray("usbMicrophones").getJSONObject(0).getString("name"))
        val inputs = org.json.JSONArray(bridge.getAudioDevices())
        assertEquals(listOf(false, true), (0 until inputs.length()).map { inputs.getJSONObject(it).getBoolean("isUsb") })
        // getAllAudioDevices counts 2 inputs + 1 output = 3, while getAudioDeviceCount reports 2.
        assertEquals(3, json(bridge.getAllAudioDevices()).getInt("totalCount"))
        assertEquals(2, json(bridge.getAudioDeviceCount()).getInt("totalDeviceCount"))
    }

    @Test
    fun pageUtilities() {
        // The name comes from a filename query parameter, decoded from %20, or from a filename
        // fragment; with neither, the JSON holds the string null.
        assertEquals("a b.txt", json(bridge.testFilenameExtraction("https://h.test/f?filename=a%20b.txt&x=1")).getString("extractedFilename"))
        assertEquals("c.csv", json(bridge.testFilenameExtraction("blob:h#filename=c.csv")).getString("extractedFilename"))
        assertEquals("null", json(bridge.testFilenameExtraction("https://h.test/f")).getString("extractedFilename"))
        assertEquals(35, json(bridge.getDeviceInfo()).getInt("sdk"))

        bridge.showToast("hello page")
        // Waits until the toast appears before reading it.
        idleUntil { ShadowToast.getTextOfLatestToast() == "hello page" }
        assertEquals("hello page", ShadowToast.getTextOfLatestToast())
        // For a blob URL, the fallback method answers with method fallback_trigger, and the
        // filename method reports failure.
        assertEquals("fallback_trigger", json(bridge.downloadBlobWithFallback("blob:h/1", "b.txt")).getString("method"))
        assertFalse(json(bridge.downloadBlobWithFilename("blob:h/1", "b.txt")).getBoolean("success"))
    }
}
