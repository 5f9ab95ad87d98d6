package com.meltalor.browser

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CustomAudioCapturer - Singleton for capturing audio from an input device and delivering it to an audio sink.
 */
class CustomAudioCapturer private constructor() {
    companion object {
        private const val TAG = "GP3D-AudioCapturer"
        private const val SAMPLE_RATE = 48000
        private const val CHANNELS = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val BUFFER_SIZE_FACTOR = 2
        
        @Volatile
        private var instance: CustomAudioCapturer? = null
        
        fun getInstance(): CustomAudioCapturer {
            return instance ?: synchronized(this) {
                instance ?: CustomAudioCapturer().also { instance = it }
            }
        }
    }
    
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    /**
     * The start and stop callers and the recording thread all read this flag.
     */
    private var isRecording = AtomicBoolean(false)
    private var preferredDevice: AudioDeviceInfo? = null
    private var audioSink: AudioSink? = null
    
    /**
     * The buffer is twice the platform minimum for 48 kHz mono 16-bit. Every read uses this single
     * buffer.
     */
    private val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, ENCODING) * BUFFER_SIZE_FACTOR
    private val audioBuffer = ByteArray(bufferSize)
    
    // Interface for audio data consumers
    interface AudioSink {
        // audioData is the capturer's own buffer and is refilled by the next read. Only its first
        // bytesRead bytes are valid, and a sink that keeps them must copy them. This runs on the
        // recording thread.
        fun onAudioDataAvailable(audioData: ByteArray, bytesRead: Int)
        fun onAudioError(error: String)
    }
    
    /**
     * Set the audio sink that will receive captured audio data
     */
    fun setAudioSink(sink: AudioSink?) {
        audioSink = sink
    }
    
    /**
     * Set the preferred audio device for recording (e.g., Bluetooth headset)
     */
    fun setPreferredAudioDevice(device: AudioDeviceInfo?) {
        Log.i(TAG, "🎯 Setting preferred audio device: ${device?.productName ?: "Default"}")
        // The device is stored before any restart, so startRecording builds the new AudioRecord
        // with it.
        preferredDevice = device
        
        // If already recording, restart with new device
        if (isRecording.get()) {
            Log.i(TAG, "🔄 Restarting recording with new device")
            stopRecording()
            startRecording()
        }
    }
    
    /**
     * Start audio recording from microphone or preferred device
     */
    fun startRecording(): Boolean {
        // A repeated start is treated as success and does not create a second AudioRecord.
        if (isRecording.get()) {
            Log.w(TAG, "⚠️ Already recording, ignoring start request")
            return true
        }
        
        try {
            Log.i(TAG, "🎤 Starting audio recording with custom capturer")
            
            // Build AudioFormat
            val audioFormat = AudioFormat.Builder()
                .setEncoding(ENCODING)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(CHANNELS)
                .build()
            
            // Build AudioRecord with the format
            // Use the UNPROCESSED source for raw input
            val audioRecordBuilder = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(bufferSize)
            
            audioRecord = audioRecordBuilder.build()
            
            // Apply preferred device if available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && preferredDevice != null) {
                Log.i(TAG, "📱 Setting preferred device: ${preferredDevice!!.productName}")
                audioRecord!!.setPreferredDevice(preferredDevice!!)
            }
            
            // Check if AudioRecord was created successfully
            if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "❌ AudioRecord failed to initialize")
                audioSink?.onAudioError("AudioRecord initialization failed")
                cleanup()
                return false
            }
            
            // Start recording
            audioRecord!!.startRecording()
            // The flag is set before the thread starts, so the loop condition holds on its first
            // check.
            isRecording.set(true)
            
            // Start recording thread
            recordingThread = Thread(this::recordingLoop, "GP3D-AudioRecord")
            recordingThread!!.start()
            
            Log.i(TAG, "✅ Audio recording started successfully")
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error starting audio recording", e)
            audioSink?.onAudioError("Failed to start recording: ${e.message}")
            cleanup()
            return false
        }
    }
    
    /**
     * Stop audio recording
     */
    fun stopRecording() {
        if (!isRecording.get()) {
            Log.w(TAG, "⚠️ Not currently recording, ignoring stop request")
            return
        }
        
        Log.i(TAG, "🛑 Stopping audio recording")
        // Clearing the flag and interrupting both end the loop; the interrupt also breaks out of
        // sleep. The join waits at most one second, and cleanup runs afterwards either way.
        isRecording.set(false)
        
        // Wait for recording thread to finish
        recordingThread?.let { thread ->
            try {
                thread.interrupt()
                thread.join(1000) // Wait max 1 second
            } catch (e : InterruptedException) {
                Log.w(TAG, "⚠️ Interrupted while waiting for recording thread to finish")
            }
        }
        
        cleanup()
        Log.i(TAG, "✅ Audio recording stopped")
    }
    
    /**
     * Main recording loop that runs on a separate thread
     */
    private fun recordingLoop() {
        Log.i(TAG, "🔄 Starting recording loop")
        
        while (isRecording.get() && !Thread.currentThread().isInterrupted) {
            try {
                // A null record yields -1. That matches neither handled error code, so the loop
                // keeps polling, as it does for zero-byte reads.
                val bytesRead = audioRecord?.read(audioBuffer, 0, audioBuffer.size) ?: -1
                
                when {
                    bytesRead > 0 -> {
                        // Successfully read audio data
                        audioSink?.onAudioDataAvailable(audioBuffer, bytesRead)
                    }
                    bytesRead == AudioRecord.ERROR_INVALID_OPERATION -> {
                        Log.e(TAG, "❌ AudioRecord invalid operation")
                        audioSink?.onAudioError("AudioRecord invalid operation")
                        break
                    }
                    bytesRead == AudioRecord.ERROR_BAD_VALUE -> {
                        Log.e(TAG, "❌ AudioRecord bad value")
                        audioSink?.onAudioError("AudioRecord bad value")
                        break
                    }
                }
                
                // Small delay between reads
                Thread.sleep(10)
                
            } catch (e: InterruptedException) {
                Log.i(TAG, "🔄 Recording loop interrupted")
                break
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error in recording loop", e)
                audioSink?.onAudioError("Recording error: ${e.message}")
                break
            }
        }
        
        // A loop ended by a failed read still holds the record: release it, so a later start works
        if (isRecording.getAndSet(false)) cleanup()
        Log.i(TAG, "🏁 Recording loop finished")
    }
    
    /**
     * Clean up audio resources
     */
    private fun cleanup() {
        try {
            // stop() is called only while the record is recording. The record is always released,
            // so this also serves a start that failed before recording began.
            audioRecord?.let { record ->
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop()
                }
                record.release()
            }
            audioRecord = null
            recordingThread = null
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Error during cleanup: ${e.message}")
        }
    }
    
    /**
     * Check if audio recording is currently active
     */
    fun isCurrentlyRecording(): Boolean = isRecording.get()
    
    /**
     * Get current audio device being used
     */
    fun getCurrentDevice(): AudioDeviceInfo? = preferredDevice
    
    /**
     * Get audio format configuration
     */
    fun getAudioConfig(): AudioConfig {
        // channels is 1 to match CHANNEL_IN_MONO.
        return AudioConfig(
            sampleRate = SAMPLE_RATE,
            channels = 1, // MONO
            encoding = ENCODING,
            bufferSize = bufferSize
        )
    }
    
    data class AudioConfig(
        val sampleRate: Int,
        val channels: Int,
        val encoding: Int,
        val bufferSize: Int
    )
}
