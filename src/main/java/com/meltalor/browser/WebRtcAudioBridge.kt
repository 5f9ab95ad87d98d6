/*
 * Receives PCM chunks pushed by a shared audio capturer, keeps a bounded rolling copy of them, and
 * reports bridge status, errors and a dB level to a page in a WebView by running JavaScript that
 * dispatches DOM events and updates window globals. One process-wide instance registers itself as
 * the capturer's sink when it is built. startAudioBridge and stopAudioBridge flip an atomic flag
 * that gates every incoming chunk. Chunks are buffered under a lock, level work runs on an IO
 * coroutine, and every WebView call is moved back to Main. Notifications are skipped until
 * setWebView is called, and cleanup clears the singleton so a later getInstance builds a fresh
 * bridge.
 */
package com.meltalor.browser

import android.content.Context
import android.media.AudioDeviceInfo
import android.util.Log
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 🌉 GP3D WebRTC Audio Bridge
 * 
 * Bridges GP3D's custom audio capturer with WebRTC video calls
 */
class WebRtcAudioBridge private constructor(private val context: Context) : CustomAudioCapturer.AudioSink {
    
    companion object {
        private const val TAG = "GP3D-WebRTC-Bridge"
        
        @Volatile
        private var instance: WebRtcAudioBridge? = null
        
        /**
         * Double-checked locking: the volatile read returns an existing bridge without locking,
         * and only a miss takes the lock and checks again, so concurrent first calls build one
         * bridge. It keeps the application context rather than the caller's context.
         */
        fun getInstance(context: Context): WebRtcAudioBridge {
            return instance ?: synchronized(this) {
                instance ?: WebRtcAudioBridge(context.applicationContext).also { 
                    instance = it 
                }
            }
        }
    }
    
    // Audio management
    private val audioCapturer = CustomAudioCapturer.getInstance()
    /**
     * Read on every incoming chunk. It is set only after the capturer reports a successful start,
     * and it is cleared before the capturer is stopped.
     */
    private val isActive = AtomicBoolean(false)
    
    // Coroutines
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // WebView integration
    private var webView: WebView? = null
    
    // Audio buffer for WebRTC
    private val audioDataBuffer = mutableListOf<ByteArray>()
    /**
     * When the list holds this many chunks, the oldest is removed before the new one is added, so
     * at most 100 chunks are kept.
     */
    private val maxBufferSize = 100
    /**
     * Incremented under the buffer lock and never reset, so chunk numbering continues across stop
     * and restart.
     */
    private var chunkCount = 0
    
    init {
        // From construction on, the capturer delivers chunks here, but onAudioDataAvailable drops
        // them while isActive is false.
        audioCapturer.setAudioSink(this)
        Log.i(TAG, "🌉 WebRTC Audio Bridge initialized")
    }
    
    /**
     * Set WebView for JavaScript bridge
     */
    fun setWebView(webView: WebView) {
        this.webView = webView
        Log.i(TAG, "🌐 WebView attached to audio bridge")
    }
    
    /**
     * Start the audio bridge for WebRTC
     */
    fun startAudioBridge(preferredDevice: AudioDeviceInfo?) {
        // A second start while active only logs; the preferred device and the capturer are left
        // unchanged.
        if (isActive.get()) {
            Log.w(TAG, "⚠️ Audio bridge already active")
            return
        }
        
        Log.i(TAG, "🚀 Starting WebRTC audio bridge")
        
        try {
            // Set preferred audio device
            audioCapturer.setPreferredAudioDevice(preferredDevice)
            
            // Start audio capturer
            val success = audioCapturer.startRecording()
            
            // The flag is set only on success, so both a false return and an exception leave the
            // bridge inactive for a retry, and the page receives status false either way.
            if (success) {
                isActive.set(true)
                
                // Notify WebView
                notifyWebViewAudioBridgeStatus(true, preferredDevice)
                
                Log.i(TAG, "✅ WebRTC audio bridge started successfully")
            } else {
                Log.e(TAG, "❌ Failed to start audio capturer")
                notifyWebViewAudioBridgeStatus(false, preferredDevice)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error starting audio bridge", e)
            notifyWebViewAudioBridgeStatus(false, preferredDevice)
        }
    }
    
    /**
     * Stop the audio bridge
     */
    fun stopAudioBridge() {
        if (!isActive.get()) {
            Log.w(TAG, "⚠️ Audio bridge not active")
            return
        }
        
        Log.i(TAG, "🛑 Stopping WebRTC audio bridge")
        
        // Clearing the flag before stopping the capturer makes chunks that arrive meanwhile return
        // at the gate instead of being buffered.
        isActive.set(false)
        
        // Stop audio capturer
        audioCapturer.stopRecording()
        
        // Clear buffer
        synchronized(audioDataBuffer) {
            audioDataBuffer.clear()
        }
        
        // Notify WebView
        notifyWebViewAudioBridgeStatus(false, null)
        
        Log.i(TAG, "✅ WebRTC audio bridge stopped")
    }
    
    /**
     * Update audio device for the bridge
     */
    fun updateAudioDevice(device: AudioDeviceInfo?) {
        Log.i(TAG, "🔄 Updating audio device: ${device?.productName ?: "Default"}")
        
        // The device reaches the capturer in both branches, but the page is told about the new
        // device name only while the bridge is active.
        if (isActive.get()) {
            audioCapturer.setPreferredAudioDevice(device)
            notifyWebViewAudioBridgeStatus(true, device)
        } else {
            audioCapturer.setPreferredAudioDevice(device)
        }
    }
    
    /**
     * Handle audio data from custom capturer
     */
    override fun onAudioDataAvailable(audioData: ByteArray, bytesRead: Int) {
        if (!isActive.get()) return
        
        // Buffer audio data for WebRTC
        val chunkNumber = synchronized(audioDataBuffer) {
            // copyOf(bytesRead) stores only the valid bytes. The block returns the new count, so
            // each launched job gets its own number; for example, the 100th chunk gets 100.
            if (audioDataBuffer.size >= maxBufferSize) {
                audioDataBuffer.removeAt(0) // Remove oldest
            }
            audioDataBuffer.add(audioData.copyOf(bytesRead))
            ++chunkCount
        }
        
        // Process audio data
        coroutineScope.launch(Dispatchers.IO) {
            processAudioData(audioData, bytesRead, chunkNumber)
        }
    }
    
    /**
     * Handle audio errors from custom capturer
     */
    override fun onAudioError(error: String) {
        Log.e(TAG, "🚨 Audio error received: $error")
        
        // Notify WebView, then stop the bridge, on the main thread that WebView calls need
        coroutineScope.launch(Dispatchers.Main) {
            notifyWebViewAudioError(error)
            
            // Stop bridge on error
            stopAudioBridge()
        }
    }
    
    /**
     * Process audio data for WebRTC
     */
    private fun processAudioData(audioData: ByteArray, bytesRead: Int, chunkNumber: Int) {
        // Log and report the level once every 100 chunks
        if (chunkNumber % 100 == 0) {
            // Calculate audio level for monitoring
            val level = calculateAudioLevel(audioData, bytesRead)
            
            // Only chunks numbered 100, 200, 300 and so on get here; chunk 250 is skipped and
            // chunk 300 reports.
            Log.d(TAG, "📊 Audio level: ${level} dB (${bytesRead} bytes)")
            
            // Notify WebView of audio level
            coroutineScope.launch(Dispatchers.Main) {
                // This runs on IO, so the WebView call is moved to Main.
                notifyWebViewAudioLevel(level)
            }
        }
    }
    
    /**
     * Calculate audio level in dB
     */
    private fun calculateAudioLevel(audioData: ByteArray, bytesRead: Int): Double {
        var sum = 0.0
        var sampleCount = 0
        
        // Process 16-bit little-endian samples
        for (i in 0 until (bytesRead - 1) step 2) {
            // The high byte comes from i + 1. The low byte is masked with 0xFF so its sign does
            // not spread, and toShort restores the sign; bytes 0x00, 0x80 give -32768.
            val sample = ((audioData[i + 1].toInt() shl 8) or (audioData[i].toInt() and 0xFF)).toShort()
            sum += sample * sample
            sampleCount++
        }
        
        // -96 dB is the floor, returned for 0 or 1 byte and, below, for all-zero samples.
        if (sampleCount == 0) return -96.0 // Minimum dB level
        
        val rms = sqrt(sum / sampleCount)
        // The level is relative to a full scale of 32768: an RMS of 3276.8 gives 20 * log10(0.1) =
        // -20 dB, and full-scale samples give 0 dB.
        return if (rms > 0) 20 * log10(rms / 32768.0) else -96.0
    }
    
    /**
     * Escape text for use inside a single-quoted JavaScript string
     */
    private fun escapeJs(text: String): String {
        // Backslashes are replaced first, so the ones added by the later replacements are not
        // doubled again; the result goes inside single quotes in the scripts below.
        return text.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }
    
    /**
     * Notify WebView of audio bridge status
     */
    private fun notifyWebViewAudioBridgeStatus(active: Boolean, device: AudioDeviceInfo?) {
        webView?.let { wv ->
            val deviceName = escapeJs(device?.productName?.toString() ?: "Default")
            
            // $active becomes a JavaScript true or false literal. The page receives the same state
            // twice, as an event for listeners and as window.gp3dAudioBridge for code that polls
            // it.
            val jsCode = """
                (function() {
                    console.log('🌉 GP3D WebRTC Bridge: ' + ($active ? 'ACTIVE' : 'INACTIVE') + ' with device: $deviceName');
                    
                    // Dispatch bridge status event
                    const event = new CustomEvent('webrtcAudioBridgeStatus', {
                        detail: {
                            active: $active,
                            deviceName: '$deviceName',
                            timestamp: Date.now(),
                            source: 'GP3D-WebRTC-Bridge'
                        }
                    });
                    document.dispatchEvent(event);
                    
                    // Update global status for web apps
                    window.gp3dAudioBridge = {
                        active: $active,
                        deviceName: '$deviceName',
                        lastUpdate: Date.now()
                    };
                    
                    return true;
                })();
            """.trimIndent()
            
            // The callback gets the script's return value as JSON, here true.
            wv.evaluateJavascript(jsCode) { result ->
                Log.d(TAG, "📱 WebView bridge status notification result: $result")
            }
        }
    }
    
    /**
     * Notify WebView of audio error
     */
    private fun notifyWebViewAudioError(error: String) {
        webView?.let { wv ->
            val safeError = escapeJs(error)
            val jsCode = """
                (function() {
                    console.error('🚨 GP3D WebRTC Bridge Error: $safeError');
                    
                    const event = new CustomEvent('webrtcAudioBridgeError', {
                        detail: {
                            error: '$safeError',
                            timestamp: Date.now()
                        }
                    });
                    document.dispatchEvent(event);
                    
                    return true;
                })();
            """.trimIndent()
            
            wv.evaluateJavascript(jsCode, null)
        }
    }
    
    /**
     * Notify WebView of audio level
     */
    private fun notifyWebViewAudioLevel(level: Double) {
        // The global is updated only if an earlier status notification created
        // window.gp3dAudioBridge. The page sends the event at most once per second, using its own
        // timestamp.
        webView?.let { wv ->
            val jsCode = """
                (function() {
                    // Update global audio level for web apps
                    if (window.gp3dAudioBridge) {
                        window.gp3dAudioBridge.audioLevel = $level;
                        window.gp3dAudioBridge.lastLevelUpdate = Date.now();
                    }
                    
                    // Dispatch audio level event (throttled)
                    if (!window._gp3d_lastLevelEvent || Date.now() - window._gp3d_lastLevelEvent > 1000) {
                        const event = new CustomEvent('webrtcAudioLevel', {
                            detail: {
                                level: $level,
                                timestamp: Date.now()
                            }
                        });
                        document.dispatchEvent(event);
                        window._gp3d_lastLevelEvent = Date.now();
                    }
                    
                    return true;
                })();
            """.trimIndent()
            
            wv.evaluateJavascript(jsCode, null)
        }
    }
    
    /**
     * Check if bridge is active
     */
    fun isActive(): Boolean = isActive.get()
    
    /**
     * Get audio capturer configuration
     */
    fun getAudioConfig(): CustomAudioCapturer.AudioConfig = audioCapturer.getAudioConfig()
    
    /**
     * Cleanup resources
     */
    fun cleanup() {
        Log.i(TAG, "🧹 Cleaning up WebRTC audio bridge")
        
        stopAudioBridge()
        // After cancel the scope launches nothing, so the next getInstance makes a new bridge.
        coroutineScope.cancel()
        // This lock is the same companion object that getInstance locks on. The field is cleared
        // only if it still points to this bridge, so a newer instance is not dropped.
        synchronized(WebRtcAudioBridge) {
            if (instance === this) instance = null
        }
        
        // With no WebView, any later notification becomes a no-op.
        webView = null
        
        // The buffer is cleared again here because stopAudioBridge returns early, without
        // clearing, when the bridge is already inactive.
        synchronized(audioDataBuffer) {
            audioDataBuffer.clear()
        }
    }
}
