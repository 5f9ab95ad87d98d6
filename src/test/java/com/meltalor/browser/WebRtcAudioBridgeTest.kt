/*
 * Drives the WebRtcAudioBridge singleton with a fake microphone and a WebView that records scripts
 * instead of running them. Each test calls startWithMicrophone, which blocks until the microphone
 * has served its full reads, then idles the main looper to collect what the bridge posted; the
 * After method cleans up the shared singleton between tests.
 */
package com.meltalor.browser

import android.media.AudioRecord
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class WebRtcAudioBridgeTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Nothing runs: each script is kept with the thread that called evaluateJavascript, both under
     * the scripts lock.
     */
    private class PageView(context: android.content.Context) : WebView(context) {
        val scripts = mutableListOf<String>()
        val threads = mutableSetOf<Thread>()
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            synchronized(scripts) { scripts += script; threads += Thread.currentThread() }
        }
        // Counts substring matches, so "active: false" counts any script containing it.
        fun count(event: String) = synchronized(scripts) { scripts.count { it.contains(event) } }
    }

    /**
     * Starts the bridge with a page attached; the microphone gives `chunks` full reads, then
     * answers `after`. Returns the page once the microphone has answered `after`.
     */
    private fun startWithMicrophone(chunks: Int, after: Int): PageView {
        val served = CountDownLatch(1)
        var reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // The first `chunks` calls report a full buffer; every later call returns `after`
                // and counts the latch down again, which is harmless once it is zero.
                if (++reads <= chunks) return size
                served.countDown()
                return after
            }
        })
        val page = PageView(context)
        val bridge = WebRtcAudioBridge.getInstance(context)
        bridge.setWebView(page)
        bridge.startAudioBridge(null)
        // Fails the test if the bridge never reads past the full chunks within ten seconds.
        assertTrue(served.await(10, TimeUnit.SECONDS))
        return page
    }

    @After
    fun cleanup() {
        WebRtcAudioBridge.getInstance(context).cleanup()
    }

    @Test
    fun levelGoesToThePageOnceEveryHundredChunks() {
        val page = startWithMicrophone(250, 0)
        idleUntil { page.count("webrtcAudioLevel") >= 2 }
        // Waits and idles once more so that a late extra level script would break the exact count
        // of two.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, page.count("webrtcAudioLevel"))
    }

    @Test
    fun bridgeGotAgainAfterCleanupStillTellsThePage() {
        // Cleaning up before getInstance checks that an instance obtained after cleanup still
        // posts both the level and the error.
        WebRtcAudioBridge.getInstance(context).cleanup()
        val page = startWithMicrophone(150, AudioRecord.ERROR_INVALID_OPERATION)
        assertTrue(idleUntil { page.count("webrtcAudioLevel") == 1 && page.count("webrtcAudioBridgeError") == 1 })
    }

    @Test
    fun captureErrorStopsTheBridgeAndTellsThePageOnTheMainThread() {
        val page = startWithMicrophone(5, AudioRecord.ERROR_BAD_VALUE)
        val bridge = WebRtcAudioBridge.getInstance(context)
        assertTrue(idleUntil { !bridge.isActive() && page.count("active: false") == 1 })
        // Every recorded script came from the main looper's thread.
        assertEquals(setOf(Looper.getMainLooper().thread), page.threads)
    }
}
