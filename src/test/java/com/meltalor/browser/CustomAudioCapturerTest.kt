/*
 * Tests the shared CustomAudioCapturer with a scripted Robolectric microphone. The source answers
 * every read with a fixed result, and the sink queues the delivered chunks and errors so the test
 * thread can wait on them with timeouts. Recording is stopped after each test so the shared
 * instance does not keep reading into the next one.
 */
package com.meltalor.browser

import android.media.AudioRecord
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CustomAudioCapturerTest {
    private val capturer = CustomAudioCapturer.getInstance()
    private val chunks = LinkedBlockingQueue<Pair<String, ByteArray>>()
    private val errors = LinkedBlockingQueue<String>()

    /** The microphone answers each read with `answer`, after writing 1, 2, 3 when it is positive. */
    private fun microphone(answer: Int) {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                if (answer > 0) byteArrayOf(1, 2, 3).copyInto(audioData, offset)
                return answer
            }
        })
        capturer.setAudioSink(object : CustomAudioCapturer.AudioSink {
            override fun onAudioDataAvailable(audioData: ByteArray, bytesRead: Int) {
                // Records the delivering thread's name and copies exactly bytesRead bytes.
                chunks += Thread.currentThread().name to audioData.copyOf(bytesRead)
            }
            override fun onAudioError(error: String) { errors += error }
        })
    }

    @After
    fun stop() {
        capturer.stopRecording()
    }

    @Test
    fun deliversRecordedBytesOnItsThreadUntilStopped() {
        microphone(3)
        assertTrue(capturer.startRecording())
        val (thread, bytes) = chunks.poll(5, TimeUnit.SECONDS)!!
        // Chunks arrive on the capturer's own reading thread, not on the caller's.
        assertEquals("GP3D-AudioRecord", thread)
        assertArrayEquals(byteArrayOf(1, 2, 3), bytes)

        val record = ReflectionHelpers.getField<AudioRecord>(capturer, "audioRecord")
        // Starting again while recording still returns true and keeps the same AudioRecord, read
        // through the private field.
        assertTrue(capturer.startRecording())
        assertSame(record, ReflectionHelpers.getField<AudioRecord>(capturer, "audioRecord"))

        capturer.stopRecording()
        assertFalse(capturer.isCurrentlyRecording())
        chunks.clear()
        // After stopping and clearing the queue, no chunk may arrive within 100 ms.
        assertEquals(null, chunks.poll(100, TimeUnit.MILLISECONDS))
    }

    @Test
    fun failedReadEndsRecordingWithAnError() {
        microphone(AudioRecord.ERROR_INVALID_OPERATION)
        // Start still succeeds; the failed read is reported afterwards through the sink's error
        // callback.
        assertTrue(capturer.startRecording())
        assertEquals("AudioRecord invalid operation", errors.poll(5, TimeUnit.SECONDS))
    }
}
