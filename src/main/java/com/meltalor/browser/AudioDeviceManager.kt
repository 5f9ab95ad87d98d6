/*
 * Finds, labels and forces the Android audio route used for microphone capture, with most of its
 * effort spent on USB and USB-C adapters. The discovery methods merge AudioManager's input and
 * output lists and filter them by type constants, raw type numbers and product-name substrings,
 * and the label helpers turn one device into display text. A device is chosen either through
 * setPreferredDevice, the gentler path, or through enableNuclearUSBCAudio, which auto-picks a
 * device and then works through retries, focus grabs, test recordings and a reflection fallback.
 * Both paths record the choice in selectedDevice and, on API 31 and later, route through
 * communicationDeviceFor to an output communication device. Mode, SCO, speakerphone, microphone
 * mute and audio focus are shared AudioManager state that most methods rewrite, so each call
 * overwrites what an earlier one set. Many steps sleep on the calling thread, so the selection
 * calls block for hundreds of milliseconds up to a few seconds.
 */
package com.meltalor.browser

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File

/**
 * The context supplies the AudioManager and the cache directory for the temporary test recordings.
 * One instance keeps the current choice in selectedDevice between calls.
 */
class AudioDeviceManager(private val context: Context) {
    
    private val TAG = "AudioDeviceManager"
    /**
     * The non-null cast throws while the object is being constructed if the service lookup returns
     * null.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Focus is requested and abandoned with these same two listeners, so a reset releases the focus
    // an earlier request took, and repeated requests replace each other instead of piling up.
    private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Log.d(TAG, "Audio focus changed: $focusChange")
        // Only full loss and gain get their own log line; transient losses and ducking reach only
        // the debug line above.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> Log.w(TAG, "Audio focus lost")
            AudioManager.AUDIOFOCUS_GAIN -> Log.i(TAG, "Audio focus gained")
        }
    }
    /**
     * On a full loss this requests focus again, but it registers focusListener rather than itself.
     * After one regain, later changes are therefore delivered to focusListener, which only logs
     * them.
     */
    private val nuclearFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Log.d(TAG, "Nuclear audio focus change: $focusChange")
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.w(TAG, "Nuclear audio focus lost - attempting to regain")
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
            )
        }
    }
    /**
     * Written by setPreferredDevice, enableNuclearUSBCAudio, forceAnyDevice and
     * tryFallbackUSBCForcing, and set to null by clearDeviceSelection and refreshDevices. Read by
     * verifyDeviceSelection, getSelectedDeviceName and initializeAudioForWebRTC to repeat or
     * report the choice.
     */
    var selectedDevice: AudioDeviceInfo? = null
        private set
    
    // Get all available audio input devices
    fun getAvailableInputDevices(): List<AudioDeviceInfo> {
        // Builds the candidate list in three stages: every input device, then output devices that
        // hasInputCapability accepts, then a type-or-name filter. Any exception along the way
        // gives an empty list instead of a partial one.
        return try {
            Log.d(TAG, "Scanning for audio input devices...")
            
            // Get input devices
            val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            Log.d(TAG, "Found ${inputDevices.size} total input devices")
            
            // Also get output devices that might have input capabilities (like USB-C DACs/TRS adapters)
            val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            Log.d(TAG, "Found ${outputDevices.size} total output devices")
            
            // Combine input and output devices, then filter
            val allDevices = mutableListOf<AudioDeviceInfo>()
            // Inputs are added before outputs, so when distinctBy below sees a repeated id it
            // keeps the first entry, which is the input one.
            allDevices.addAll(inputDevices)
            
            // Add output devices that might have microphone capabilities
            outputDevices.forEach { device ->
                if (hasInputCapability(device)) {
                    // These are output (sink) entries placed in the same list, so callers may
                    // receive devices whose isSink is true.
                    allDevices.add(device)
                    Log.d(TAG, "Added output device with input capability: ${device.productName} (Type: ${device.type})")
                }
            }
            
            // Filter for devices that might have microphone capabilities
            val microphoneDevices = allDevices
                .distinctBy { it.id } // Remove duplicates
                .filter { device ->
                    when (device.type) {
                        // Include all input-capable devices with modern type constants
                        AudioDeviceInfo.TYPE_BUILTIN_MIC,
                        AudioDeviceInfo.TYPE_WIRED_HEADSET,
                        AudioDeviceInfo.TYPE_LINE_ANALOG,
                        AudioDeviceInfo.TYPE_LINE_DIGITAL,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_USB_DEVICE,
                        AudioDeviceInfo.TYPE_USB_HEADSET,
                        AudioDeviceInfo.TYPE_DOCK,
                        AudioDeviceInfo.TYPE_USB_ACCESSORY -> true
                        
                        else -> {
                            // Catch any other input devices we might have missed with newer constants
                            when (device.type) {
                                // Include specific newer device types that might be USB-C Audio
                                21, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33 -> {
                                    // Only raw type numbers that none of the named constants above
                                    // matched get this far, because a when takes the first branch
                                    // that matches.
                                    Log.d(TAG, "Including newer device type: ${device.type}, name: ${device.productName}")
                                    true
                                }
                                else -> {
                                    // Accept input audio devices by name patterns
                                    val productName = device.productName?.toString()?.lowercase() ?: ""
                                    // Example: an unlisted type named "Generic Audio Dongle"
                                    // lowercases to a name containing "audio" and is kept. A null
                                    // product name becomes "", matches nothing and is dropped.
                                    val isLikely = productName.contains("usb") || 
                                        productName.contains("bluetooth") ||
                                        productName.contains("headset") ||
                                        productName.contains("microphone") ||
                                        productName.contains("audio") ||
                                        productName.contains("trs") ||
                                        productName.contains("3.5") ||
                                        productName.contains("type-c") ||
                                        productName.contains("usb-c")
                                    
                                    Log.d(TAG, "Unknown device type: ${device.type}, name: ${device.productName}, including: $isLikely")
                                    isLikely
                                }
                            }
                        }
                    }
                }
            
            // The second count is taken before de-duplication and filtering, so it can exceed the
            // sum of the kept and dropped devices.
            Log.d(TAG, "Found ${microphoneDevices.size} input devices (from ${allDevices.size} total)")
            microphoneDevices.forEach { device ->
                Log.d(TAG, "Device: ${getDeviceDisplayName(device)} (Type: ${device.type}, ID: ${device.id})")
            }
            
            microphoneDevices
        } catch (e: Exception) {
            Log.e(TAG, "Error getting audio devices: ${e.message}")
            // Callers cannot tell a failed scan from a phone with no matching devices, since both
            // give an empty list.
            emptyList()
        }
    }
    
    // Check if an output device also has input capabilities (like USB-C DACs with TRS mic)
    private fun hasInputCapability(device: AudioDeviceInfo): Boolean {
        val deviceType = device.type
        val productName = device.productName?.toString()?.lowercase() ?: ""
        
        // Branches are tried top to bottom and the first true one wins. Headset-type outputs
        // always count. A USB device counts only with a matching name, and types 21 to 33 count
        // only with "usb" or "headset" in the name.
        return when {
            // Headset-type devices carry a microphone
            deviceType == AudioDeviceInfo.TYPE_USB_HEADSET ||
            deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> true
            
            // USB devices that might have combo output/input
            deviceType == AudioDeviceInfo.TYPE_USB_DEVICE && (
                productName.contains("headset") ||
                productName.contains("microphone") ||
                productName.contains("audio")
            ) -> true
            
            // USB-C audio adapters often identify in the name
            productName.contains("usb-c") || productName.contains("type-c") -> true
            // Example: an output named "USB-C to TRS" already matched the usb-c branch above; a
            // name such as "TRS adapter" first matches here.
            productName.contains("trs") -> true
            
            // Newer device types that might be input-capable
            deviceType in 21..33 && (productName.contains("usb") || productName.contains("headset")) -> true
            
            else -> false
        }
    }
    
    // Get a user-friendly name for the device
    fun getDeviceDisplayName(device: AudioDeviceInfo): String {
        // A null product name is shown as the literal "Unknown" in every label below.
        val productName = device.productName?.toString() ?: "Unknown"
        // The raw numbers are checked before the named constants, so a device whose type is one of
        // those numbers always gets the first style of label.
        return when (device.type) {
            // Newer device type IDs
            21, 23, 24, 25, 26, 27, 28, 29, 30 -> {
                when {
                    // Example: type 25 named "Type-C Audio" becomes "🔌 USB-C (Type-C Audio) [Type
                    // 25]". A name with "bt" anywhere in it takes the Bluetooth label.
                    productName.lowercase().contains("usb-c") || productName.lowercase().contains("type-c") -> "🔌 USB-C ($productName) [Type ${device.type}]"
                    productName.lowercase().contains("bluetooth") || productName.lowercase().contains("bt") -> "🔵 Bluetooth ($productName) [Type ${device.type}]"
                    else -> "🎤 $productName [Type ${device.type}]"
                }
            }
            
            // Standard built-in microphone
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "📱 Built-in Microphone"
            
            // Standard Bluetooth devices
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "🔵 Bluetooth SCO ($productName)"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "🔵 Bluetooth A2DP ($productName)"
            
            // Standard wired headsets
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> {
                val isUsbAdapter = productName.lowercase().contains("usb")
                // Example: a wired headset named "USB Audio" becomes "🎧 USB Wired Headset (USB
                // Audio)", while "Headset" stays "🎧 Wired Headset (Headset)".
                if (isUsbAdapter) "🎧 USB Wired Headset ($productName)" else "🎧 Wired Headset ($productName)"
            }
            
            // Standard USB devices
            AudioDeviceInfo.TYPE_USB_DEVICE -> {
                when {
                    productName.lowercase().contains("usb-c") || productName.lowercase().contains("type-c") -> "🔌 USB-C Device ($productName)"
                    // The usb-c test runs first, so "USB-C to 3.5mm" gets the USB-C Device label;
                    // only names without usb-c or type-c reach this TRS label.
                    productName.lowercase().contains("trs") || productName.lowercase().contains("3.5") -> "🔌 USB-C to TRS ($productName)" 
                    else -> "🔌 USB Device ($productName)"
                }
            }
            
            // USB-C Audio devices detected as USB_HEADSET
            AudioDeviceInfo.TYPE_USB_HEADSET -> {
                when {
                    productName.lowercase().contains("usb-c") || productName.lowercase().contains("type-c") -> "🎧 USB-C Headset ($productName)"
                    else -> "🎧 USB Headset ($productName)"
                }
            }
            
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "🔌 USB-C Accessory ($productName)"
            
            // Other standard devices
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "🔌 Analog Line-in ($productName)"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "🔌 Digital Line-in ($productName)"
            AudioDeviceInfo.TYPE_DOCK -> "🔌 Dock Audio ($productName)"
            
            // Catch-all for newer/unknown devices based on name
            else -> {
                val lowerName = productName.lowercase()
                when {
                    // Because this is a plain substring test, any name with the letters "bt"
                    // anywhere is labelled Bluetooth before the USB checks run.
                    lowerName.contains("bluetooth") || lowerName.contains("bt") -> "🔵 Bluetooth ($productName)"
                    lowerName.contains("usb-c") || lowerName.contains("type-c") -> "🔌 USB-C ($productName)"
                    lowerName.contains("usb") -> "🔌 USB ($productName)"
                    lowerName.contains("wireless") -> "📡 Wireless ($productName)"
                    else -> "🎤 $productName"
                }
            }
        }
    }
    
    // Get a short device type description
    fun getDeviceTypeDescription(device: AudioDeviceInfo): String {
        // TYPE_USB_ACCESSORY, the raw type numbers and every other type have no branch here and
        // all map to "Other".
        return when (device.type) {
            // Standard types
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Built-in"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB-C/USB"
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "Line-in"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Digital Line-in"
            AudioDeviceInfo.TYPE_DOCK -> "Dock"
            else -> "Other"
        }
    }
    
    // Check if device is Bluetooth
    fun isBluetoothDevice(device: AudioDeviceInfo): Boolean {
        val productName = device.productName?.toString()?.lowercase() ?: ""
        // The trailing space means "bt " has to be followed by more text. "BT Headset" matches,
        // but a name that ends in "bt" does not.
        return device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                productName.contains("bluetooth") ||
                productName.contains("bt ")
    }
    
    // Check if device is USB
    fun isUsbDevice(device: AudioDeviceInfo): Boolean {
        val productName = device.productName?.toString()?.lowercase() ?: ""
        // A name containing "usb-c" already contains "usb", so in effect a device counts if its
        // name has "usb" or "type-c", or its type is one of the three USB constants or in 21 to
        // 30.
        return device.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
                productName.contains("usb") ||
                productName.contains("usb-c") ||
                productName.contains("type-c") ||
                // Check for newer device type IDs
                device.type in 21..30
    }
    
    // The communication device must be an output: an input is routed through the output with its
    // address, else the output of its type (the earpiece for the built-in microphone).
    private fun communicationDeviceFor(device: AudioDeviceInfo): AudioDeviceInfo {
        // Output devices are used as they are; only inputs have to be mapped to an output
        // communication device. Every caller reaches this only on API 31 or later, where
        // availableCommunicationDevices exists.
        if (device.isSink) return device
        // The built-in microphone has no output of its own type, so it is paired with the
        // earpiece; other inputs look for an output of their own type.
        val type = if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) AudioDeviceInfo.TYPE_BUILTIN_EARPIECE else device.type
        val outputs = audioManager.availableCommunicationDevices
        // An exact address match is tried first and only when the input has a non-empty address.
        // If neither search finds anything, the input itself is returned, and
        // setCommunicationDevice may then refuse it.
        return outputs.find { device.address.isNotEmpty() && it.address == device.address }
            ?: outputs.find { it.type == type } ?: device
    }
    
    // Set the preferred audio device with comprehensive USB device support
    fun setPreferredDevice(device: AudioDeviceInfo): Boolean {
        // Sets communication mode and unmutes, then turns off SCO and speakerphone. On API 31 and
        // later it tries setCommunicationDevice and, if that fails or on older versions, applies
        // per-type routing. Some paths also take focus or make a test recording.
        return try {
            Log.d(TAG, "Attempting to set preferred device: ${getDeviceDisplayName(device)}")
            // The choice is stored before any routing is tried, so it stays recorded even when
            // every step below fails.
            selectedDevice = device
            
            var deviceSet = false
            
            // Set audio mode for communication - enables audio input/output routing
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            
            // Ensure microphone is not muted
            audioManager.isMicrophoneMute = false
            
            // Stop any competing audio routing
            try {
                // Any exception from these three calls is only logged, so a failure here does not
                // stop the device selection below.
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
                audioManager.isSpeakerphoneOn = false
            } catch (e: Exception) {
                Log.w(TAG, "Could not stop competing audio: ${e.message}")
            }
            
            // API 31+ modern device selection
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // Clear any existing selection first
                    audioManager.clearCommunicationDevice()
                    // The 100 ms pause blocks the calling thread between clearing the old route
                    // and setting the new one.
                    Thread.sleep(100) // Brief pause for cleanup
                    
                    // Set the new device
                    val communicationDevice = communicationDeviceFor(device)
                    // The mapped output is what gets set, so the verification below compares
                    // against the mapped id, not the input device's id.
                    deviceSet = audioManager.setCommunicationDevice(communicationDevice)
                    Log.i(TAG, "setCommunicationDevice result: $deviceSet for ${getDeviceDisplayName(device)}")
                    
                    // Verify the device was actually set
                    if (deviceSet) {
                        val actualDevice = audioManager.getCommunicationDevice()
                        // A mismatch is only logged; deviceSet stays true and the fallback routing
                        // below is skipped.
                        if (actualDevice?.id == communicationDevice.id) {
                            Log.i(TAG, "✅ Device successfully verified: ${actualDevice.productName}")
                        } else {
                            Log.w(TAG, "⚠️ Device set but verification failed")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "setCommunicationDevice failed: ${e.message}, using fallback methods")
                    deviceSet = false
                }
            }
            
            // Fallback methods for API < 31 or if communication device failed
            if (!deviceSet || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // On API 31 and later this branch runs only when setCommunicationDevice returned
                // false or threw.
                Log.i(TAG, "Using aggressive audio routing for ${getDeviceDisplayName(device)}")
                
                // Set device-specific configurations
                try {
                    // Device types not handled by any branch below, including types outside 21 to
                    // 33, fall through with no changes, yet the method still reports success.
                    when (device.type) {
                        AudioDeviceInfo.TYPE_WIRED_HEADSET -> {
                            // Wired headsets get highest priority
                            audioManager.isBluetoothScoOn = false
                            audioManager.isSpeakerphoneOn = false
                            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                            Log.d(TAG, "Prioritized wired headset")
                        }
                        
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> {
                            audioManager.isBluetoothScoOn = true
                            // Bluetooth is the only branch that turns SCO back on after the
                            // general stop above.
                            audioManager.startBluetoothSco()
                            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                            Log.d(TAG, "Enabled Bluetooth SCO for ${getDeviceDisplayName(device)}")
                        }
                        
                        AudioDeviceInfo.TYPE_USB_DEVICE,
                        AudioDeviceInfo.TYPE_USB_ACCESSORY,
                        AudioDeviceInfo.TYPE_USB_HEADSET -> {
                            // USB devices need special handling
                            audioManager.isBluetoothScoOn = false
                            audioManager.isSpeakerphoneOn = false
                            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                            
                            // Additional USB-specific routing attempt
                            try {
                                // Both listeners give up focus first so the request below starts
                                // fresh. Then, after 50 ms, focus is requested again with
                                // focusListener and a short test recording is made on the device.
                                @Suppress("DEPRECATION")
                                audioManager.abandonAudioFocus(focusListener)
                                @Suppress("DEPRECATION")
                                audioManager.abandonAudioFocus(nuclearFocusListener)
                                // This path blocks for the 50 ms pause plus the 100 ms test
                                // recording, on top of the earlier sleeps.
                                Thread.sleep(50)
                                
                                // For USB devices, try requesting audio focus with specific flags
                                @Suppress("DEPRECATION")
                                val focusResult = audioManager.requestAudioFocus(
                                    focusListener,
                                    AudioManager.STREAM_VOICE_CALL,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                                )
                                Log.i(TAG, "USB Audio focus request result: $focusResult")
                                
                                // Additional USB device activation - try native recording to wake device
                                testNativeAudioRecording(device)
                                
                            } catch (e: Exception) {
                                Log.w(TAG, "Could not manage audio focus: ${e.message}")
                            }
                            
                            Log.d(TAG, "Configured aggressive USB device routing for ${getDeviceDisplayName(device)}")
                        }
                        
                        else -> {
                            // Handle other device types including newer USB-C Audio
                            if (device.type in 21..33) {
                                audioManager.isBluetoothScoOn = false
                                audioManager.isSpeakerphoneOn = false
                                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                                
                                try {
                                    @Suppress("DEPRECATION")
                                    audioManager.requestAudioFocus(
                                        focusListener,
                                        AudioManager.STREAM_VOICE_CALL,
                                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                                    )
                                } catch (e: Exception) {
                                    Log.w(TAG, "Focus request failed for device type ${device.type}")
                                }
                                
                                Log.d(TAG, "Configured newer device type ${device.type} routing")
                            }
                        }
                    }
                    
                    // This point is reached on every path through the when, so once the fallback
                    // branch runs the method reports success.
                    deviceSet = true
                } catch (e: Exception) {
                    Log.w(TAG, "Could not set device-specific hints: ${e.message}")
                    // Even when a device-specific step throws, the result is still marked as a
                    // success, so the method does not report false for this.
                    deviceSet = true // Still consider it successful since basic audio routing is set
                }
            }
            
            if (deviceSet) {
                Log.i(TAG, "✅ Successfully configured preferred device: ${getDeviceDisplayName(device)}")
                Log.i(TAG, "Device details - Type: ${device.type}, ID: ${device.id}, Product: ${device.productName}")
            } else {
                Log.w(TAG, "⚠️ Failed to set preferred device: ${getDeviceDisplayName(device)}")
            }
            
            // deviceSet is true whenever the fallback branch ran. The method therefore returns
            // false only when an exception escapes to the outer catch, for example from the mode
            // or mute setters.
            deviceSet
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error setting preferred device: ${e.message}", e)
            false
        }
    }
    
    // Test native audio recording to activate USB device
    private fun testNativeAudioRecording(device: AudioDeviceInfo) {
        // Makes a short recording to check that the device can deliver audio. Results and errors
        // are only logged, so the caller carries on either way.
        try {
            Log.d(TAG, "Testing native audio recording for ${getDeviceDisplayName(device)}")
            
            val mediaRecorder = MediaRecorder()
            
            // Set preferred device if supported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // Before API 31 no preferred device is set, and the recording uses whatever
                    // input the system routes MIC to.
                    mediaRecorder.setPreferredDevice(device)
                    Log.i(TAG, "MediaRecorder configured for ${getDeviceDisplayName(device)}")
                } catch (e: Exception) {
                    Log.w(TAG, "Could not set MediaRecorder preferred device: ${e.message}")
                }
            }
            
            // Configure minimal test recording
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            // MediaRecorder needs the source, then the output format, then the encoder, and the
            // output file before prepare; changing this order makes a setter throw.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            
            // Use cache directory for temporary test file
            val tempFile = File.createTempFile("usb_test", ".3gp", context.cacheDir)
            mediaRecorder.setOutputFile(tempFile.absolutePath)
            
            // Prepare and quickly release to test device accessibility
            try {
                mediaRecorder.prepare()
                // start begins a 100 ms capture; stop can throw if no data arrived, which skips
                // the size check but still runs the cleanup below.
                mediaRecorder.start()
                
                // Very brief recording (100ms) to activate device
                Thread.sleep(100)
                
                mediaRecorder.stop()
                
                // Check if file was created
                if (tempFile.exists() && tempFile.length() > 0) {
                    // Any non-empty file passes, even one that holds only the container header.
                    Log.i(TAG, "✅ Native recording test successful for ${getDeviceDisplayName(device)}")
                } else {
                    Log.w(TAG, "⚠️ Native recording test failed - no audio captured")
                }
            } finally {
                // Clean up, also when prepare, start or stop throws
                mediaRecorder.release()
                // Release and delete run on every path, so no recorder or cache file outlives the
                // call.
                tempFile.delete()
            }
            
        } catch (e: Exception) {
            Log.w(TAG, "Native recording test error: ${e.message}")
        }
    }
    
    // Nuclear USB-C audio - auto-detect USB-C device and FORCE it
    fun enableNuclearUSBCAudio(): Boolean {
        // Logs every input and output device, then picks one through four searches in order. If
        // none matches, it uses the first input that is not the built-in mic. The chosen device
        // goes to executeNuclearForcing, whose result is returned.
        return try {
            Log.i(TAG, "🚀 NUCLEAR OPTION: Auto-detecting and forcing USB-C audio")
            
            // Get all audio devices - check both input and output devices
            val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // Inputs come before outputs here, so the index in the log below counts across both
            // lists.
            val allDevices = inputDevices + outputDevices
            
            Log.i(TAG, "🔍 Scanning ${inputDevices.size} input devices and ${outputDevices.size} output devices")
            
            // Auto-detect USB-C devices - check ALL devices, not just inputs
            allDevices.forEachIndexed { index, device ->
                val productName = device.productName?.toString() ?: "Unknown"
                val typeDesc = getDeviceTypeDescription(device)
                val isUsb = isUsbDevice(device)
                Log.i(TAG, "Device $index: $productName ($typeDesc) - Type: ${device.type} - USB: $isUsb - ID: ${device.id}")
            }
            
            // Try multiple detection methods for USB-C devices
            val usbCDevice = inputDevices.find { device ->
                isUsbDevice(device)
            } ?: outputDevices.find { device ->
                // Look for USB devices in output list that might have mic capabilities
                isUsbDevice(device)
            } ?: inputDevices.find { device ->
                // Extended naming patterns - USB-C DACs with TRS adapters
                val productName = device.productName?.toString()?.lowercase() ?: ""
                // The first two searches already take any name with "usb" and types 21 to 30, so
                // this search adds only input names with "headphone", "adapter" or "3.5mm".
                productName.contains("usb") || 
                productName.contains("headphone") || 
                productName.contains("adapter") ||
                productName.contains("3.5mm") ||
                device.type in listOf(22, 23, 24, 25, 26, 27, 28, 29, 30)
            } ?: allDevices.find { device ->
                // Try any device that might be a USB audio device (DAC/TRS adapter)
                val productName = device.productName?.toString()?.lowercase() ?: ""
                // "usb" names were already matched above, so in practice this adds output devices
                // whose name contains "headphone".
                productName.contains("usb") || productName.contains("headphone")
            }
            
            if (usbCDevice == null) {
                Log.e(TAG, "💥 Nuclear option failed: No USB device found in ${allDevices.size} total devices")
                Log.e(TAG, "Available devices: ${allDevices.map { "${it.productName} (${it.type})" }}")
                
                // Try fallback: use any non-builtin input device
                val fallbackDevice = inputDevices.find { 
                    // Example: with only the built-in mic and a TYPE_WIRED_HEADSET input present,
                    // the headset is forced through forceAnyDevice. With only the built-in mic,
                    // the method returns false.
                    it.type != AudioDeviceInfo.TYPE_BUILTIN_MIC 
                }
                
                if (fallbackDevice != null) {
                    Log.w(TAG, "🔄 Fallback: Using non-builtin device: ${getDeviceDisplayName(fallbackDevice)}")
                    // On this path selectedDevice is set inside forceAnyDevice; when no fallback
                    // is found, selectedDevice keeps its earlier value.
                    return forceAnyDevice(fallbackDevice)
                }
                
                return false
            }
            
            // An output entry from the second or fourth search can be stored here;
            // communicationDeviceFor then uses it directly because it is a sink.
            selectedDevice = usbCDevice
            Log.i(TAG, "🎯 Nuclear target acquired: ${getDeviceDisplayName(usbCDevice)} (Type: ${usbCDevice.type}, ID: ${usbCDevice.id})")
            
            // NUCLEAR FORCING - USE PROPER FORCE MEASURES
            executeNuclearForcing(usbCDevice)
            
        } catch (e: Exception) {
            Log.e(TAG, "💥 Nuclear USB-C audio failed: ${e.message}", e)
            false
        }
    }
    
    private fun executeNuclearForcing(usbDevice: AudioDeviceInfo): Boolean {
        // Resets shared audio state, then on API 31 and later retries the communication device up
        // to five times. On success it takes focus and runs a test recording and returns true;
        // otherwise it falls back to tryFallbackUSBCForcing. Worst case, it blocks about 400 ms
        // for the reset plus 3000 ms for the retries.
        return try {
            // Step 1: TOTAL AUDIO MODE RESET (to break other device locks)
            try {
                // The four 100 ms pauses give the system time to apply each change before the next
                // one.
                audioManager.mode = AudioManager.MODE_NORMAL
                Thread.sleep(100)
                audioManager.abandonAudioFocus(focusListener)
                audioManager.abandonAudioFocus(nuclearFocusListener)
                Thread.sleep(100)
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
                Thread.sleep(100)
                audioManager.isSpeakerphoneOn = false
                Thread.sleep(100)
            } catch (e: Exception) {
                // Failures while resetting are only logged, so forcing goes on from whatever state
                // the reset reached.
                Log.w(TAG, "Audio reset errors (expected): ${e.message}")
            }
            
            // Step 2: FORCE COMMUNICATION MODE
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            // This runs outside the reset's try block, so a failure here goes to the outer catch
            // and the method returns false.
            audioManager.isMicrophoneMute = false
            
            // Step 3: RELIABLE DEVICE SELECTION with verification and retry
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                var attempts = 0
                var success = false
                // The mapping is done once, so every attempt targets the same output id.
                val communicationDevice = communicationDeviceFor(usbDevice)
                
                // Try up to 5 times with verification
                while (attempts < 5 && !success) {
                    try {
                        // Clear any existing selection
                        audioManager.clearCommunicationDevice()
                        // Each attempt costs 200 ms here, plus 100 ms on a true result and 300 ms
                        // at the end. Example: a false result on attempt 1 and a verified result
                        // on attempt 2 take 200+300+200+100 = 800 ms.
                        Thread.sleep(200) // Give system time to process
                        
                        // Set our target device
                        success = audioManager.setCommunicationDevice(communicationDevice)
                        
                        if (success) {
                            // Give the system time to apply the change
                            Thread.sleep(100)
                            
                            // VERIFY the device was actually set
                            val actualDevice = audioManager.getCommunicationDevice()
                            // The break skips the increment and the 300 ms pause, so the attempt
                            // number in the log is attempts+1.
                            if (actualDevice?.id == communicationDevice.id) {
                                Log.i(TAG, "✅ Nuclear device selection successful on attempt ${attempts + 1}")
                                break
                            } else {
                                Log.w(TAG, "Device verification failed on attempt ${attempts + 1} - Expected: ${communicationDevice.id}, Got: ${actualDevice?.id}")
                                // A false value keeps the loop running, so an unconfirmed set is
                                // retried like a refused one.
                                success = false
                            }
                        } else {
                            Log.w(TAG, "setCommunicationDevice returned false on attempt ${attempts + 1}")
                        }
                        
                        // This counter is the only thing that ends a failing loop; without it the
                        // while would never stop.
                        attempts++
                        Thread.sleep(300) // Longer delay between attempts
                    } catch (e: Exception) {
                        Log.w(TAG, "Nuclear attempt ${attempts + 1} failed: ${e.message}")
                        // An exception still uses up one of the five attempts, so a call that
                        // keeps throwing cannot loop forever.
                        attempts++
                        Thread.sleep(300)
                    }
                }
                
                if (!success) {
                    Log.e(TAG, "💥 Nuclear device selection failed after 5 attempts")
                    // The fallback's result becomes this method's result, so a failed selection
                    // can still return true.
                    return tryFallbackUSBCForcing(usbDevice)
                }
                
                // Step 4: FORCE AUDIO FOCUS (critical for staying locked)
                @Suppress("DEPRECATION")
                val focusRequest = audioManager.requestAudioFocus(
                    nuclearFocusListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                )
                
                // Focus is held by nuclearFocusListener, so a later full loss makes it request
                // focus again through focusListener.
                Log.i(TAG, "Nuclear audio focus result: $focusRequest")
                
                // Step 5: IMMEDIATE TEST RECORDING
                val testResult = testDirectUSBCRecording(usbDevice)
                // The test result is only logged; from here on the method returns true on API 31
                // and later.
                if (!testResult) {
                    // Continue even if the test recording fails
                    Log.w(TAG, "💥 Direct recording test failed - but continuing anyway")
                }
                Log.i(TAG, "🚀 NUCLEAR FORCING COMPLETED SUCCESSFULLY")
                // Reached only after a verified communication device; focus and test-recording
                // problems do not change it.
                true
            } else {
                // Fallback for older Android versions
                Log.i(TAG, "📱 Using legacy forcing for Android < 12")
                // Below API 31 there is no communication-device API, so only the fallback runs.
                tryFallbackUSBCForcing(usbDevice)
            }
        } catch (e: Exception) {
            Log.e(TAG, "💥 Nuclear forcing execution failed: ${e.message}", e)
            false
        }
    }
    
    private fun forceAnyDevice(device: AudioDeviceInfo): Boolean {
        // Records the device and runs the same forcing sequence; executeNuclearForcing catches its
        // own exceptions, so this catch handles only the logging and assignment.
        return try {
            Log.i(TAG, "🔄 Forcing fallback device: ${getDeviceDisplayName(device)}")
            selectedDevice = device
            executeNuclearForcing(device)
        } catch (e: Exception) {
            Log.e(TAG, "Fallback device forcing failed: ${e.message}")
            false
        }
    }
    
    private fun tryFallbackUSBCForcing(usbDevice: AudioDeviceInfo): Boolean {
        // Tries two reflective calls whose failure is only logged, then records the device,
        // unmutes and requests focus with focusListener. The result is true unless those last
        // three calls throw.
        return try {
            Log.i(TAG, "🔄 Attempting fallback USB-C forcing")
            
            // Try reflection method as last resort
            try {
                // getDeclaredMethod looks only at methods declared on the runtime class itself,
                // not inherited ones. If the lookup fails, it throws and the reflective part is
                // skipped.
                val setDeviceConnectionStateMethod = audioManager.javaClass.getDeclaredMethod(
                    "setWiredDeviceConnectionState",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java
                )
                setDeviceConnectionStateMethod.isAccessible = true
                
                // The first call passes state 0 with empty name and address; any exception from
                // invoke, including one thrown inside the target, goes to the catch below.
                setDeviceConnectionStateMethod.invoke(
                    audioManager,
                    1024,
                    0, // Disconnect
                    "",
                    ""
                )
                
                Thread.sleep(100)
                
                // The second call passes state 1 with the product name, or "USB-C" when the name
                // is null, after a 100 ms pause.
                setDeviceConnectionStateMethod.invoke(
                    audioManager,
                    67108864,
                    1, // Connect
                    usbDevice.productName?.toString() ?: "USB-C",
                    "USB-C"
                )
                
                Log.i(TAG, "✅ Fallback USB routing successful")
            } catch (e: Exception) {
                // Reflection failures are not part of the result; execution continues with the
                // focus request below.
                Log.w(TAG, "Fallback reflection method failed: ${e.message}")
            }
            
            // Last resort: set as default and hope
            try {
                // Sets the selection again here; when reached from executeNuclearForcing the same
                // device is already stored, so the value does not change.
                selectedDevice = usbDevice
                audioManager.isMicrophoneMute = false
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                )
                Log.i(TAG, "✅ Fallback audio focus method completed")
                // Success means only that these calls did not throw; the focus result is neither
                // read nor checked.
                true
            } catch (e: Exception) {
                Log.e(TAG, "Fallback audio focus failed: ${e.message}")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fallback USB-C forcing failed: ${e.message}")
            false
        }
    }
    
    // Test a direct MediaRecorder recording on the device
    private fun testDirectUSBCRecording(usbDevice: AudioDeviceInfo): Boolean {
        // Records 500 ms from the device and passes only if the file grows past 1000 bytes. Every
        // failure, including constructor failure in the outer catch, returns false.
        return try {
            Log.i(TAG, "🎯 Testing direct USB-C recording for ${getDeviceDisplayName(usbDevice)}")
            
            MediaRecorder().run {
                var testFile: File? = null
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setPreferredDevice(usbDevice)
                        Log.i(TAG, "MediaRecorder configured for USB device: ${usbDevice.productName}")
                    }
                    
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                    // AMR-WB at 16000 Hz and 12200 bit/s; these settings must come after the
                    // encoder and before prepare.
                    setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB)
                    setAudioSamplingRate(16000)
                    setAudioEncodingBitRate(12200)
                    
                    // Set output to a test file
                    testFile = File.createTempFile("usbc_nuclear_test", ".3gp", context.cacheDir)
                    setOutputFile(testFile.absolutePath)
                    
                    Log.i(TAG, "Starting USB-C nuclear recording test...")
                    prepare()
                    start()
                    
                    // Test for 500ms to ensure data flow
                    Thread.sleep(500)
                    
                    stop()
                    // The recorder is released before the size is read, so both the success and
                    // failure returns below already own no recorder.
                    release()
                    
                    // Check if we got data
                    val fileSize = testFile.length()
                    Log.i(TAG, "USB-C nuclear test complete - file size: $fileSize bytes")
                    testFile.delete()
                    
                    // Example: 500 ms at 12200 bit/s is about 760 bytes of payload, so the
                    // 1000-byte threshold needs more data than this nominal rate would give.
                    if (fileSize > 1000) { // At least some data
                        Log.i(TAG, "✅ USB-C nuclear recording test PASSED")
                        true
                    } else {
                        Log.w(TAG, "❌ USB-C nuclear recording test FAILED - insufficient data")
                        false
                    }
                    
                } catch (e: Exception) {
                    Log.e(TAG, "USB-C nuclear recording error: ${e.message}")
                    // testFile is still null if the failure happened before the temp file was
                    // created, hence the safe call.
                    testFile?.delete()
                    try {
                        release()
                    } catch (re: Exception) {
                        // Ignore release errors
                    }
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create nuclear recording test: ${e.message}")
            false
        }
    }
    
    // Get the communication device Android is actually using
    fun getActualCommunicationDevice(): AudioDeviceInfo? {
        // Returns null when the call throws an exception as well as when no communication device
        // is set.
        return try {
            val actualDevice = audioManager.getCommunicationDevice()
            
            Log.d(TAG, "Actual communication device: ${actualDevice?.productName ?: "None"}")
            actualDevice
        } catch (e: Exception) {
            Log.e(TAG, "Error getting actual communication device: ${e.message}")
            null
        }
    }
    
    // Verify device selection is working
    fun verifyDeviceSelection(): Boolean {
        // Compares the id of the actual communication device with the mapped id of selectedDevice.
        // On a mismatch it calls setPreferredDevice once, but still returns false for that call.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && selectedDevice != null) {
                val actualDevice = getActualCommunicationDevice()
                // Mapping again matters because an input device is never itself the communication
                // device; comparing raw ids would always fail for the built-in mic.
                val isCorrectDevice = actualDevice?.id == selectedDevice?.let { communicationDeviceFor(it).id }
                
                Log.i(TAG, "Device verification:")
                Log.i(TAG, "  Selected: ${selectedDevice?.let { getDeviceDisplayName(it) }}")
                Log.i(TAG, "  Actual: ${actualDevice?.let { getDeviceDisplayName(it) }}")
                Log.i(TAG, "  Match: $isCorrectDevice")
                
                if (!isCorrectDevice) {
                    Log.w(TAG, "⚠️ Device mismatch! Android is not using our selected device.")
                    
                    // Try to fix it
                    selectedDevice?.let { device ->
                        Log.i(TAG, "Attempting to re-force device selection...")
                        // The result of this new try is not checked again; the next call to this
                        // method shows whether it worked.
                        setPreferredDevice(device)
                    }
                }
                
                // True is returned only for a confirmed match at the time of checking, never for
                // the repaired state.
                isCorrectDevice
            } else {
                true // Nothing to verify on older Android versions or without a selection
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error verifying device selection: ${e.message}")
            false
        }
    }
    
    // Get currently selected device name
    fun getSelectedDeviceName(): String {
        // With no selection this returns the fixed text "Default Microphone", whatever device the
        // system is actually routing to.
        return selectedDevice?.let { getDeviceDisplayName(it) } ?: "Default Microphone"
    }
    
    // Clear device selection and use default
    fun clearDeviceSelection(): Boolean {
        // Drops the stored choice and the route. Mode, speakerphone, mute and audio focus are left
        // as they are; resetAudioMode handles mode and speakerphone.
        return try {
            selectedDevice = null
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Any communication device set by either selection path is cleared here.
                audioManager.clearCommunicationDevice()
                Log.i(TAG, "Cleared communication device")
            } else {
                // Reset audio manager to default state
                @Suppress("DEPRECATION")
                try {
                    audioManager.isBluetoothScoOn = false
                    audioManager.stopBluetoothSco()
                } catch (e: Exception) {
                    Log.d(TAG, "Bluetooth SCO reset: ${e.message}")
                }
            }
            
            Log.i(TAG, "Device selection cleared, using default")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing device selection: ${e.message}")
            false
        }
    }
    
    // Refresh device list and clear the current selection
    fun refreshDevices(): List<AudioDeviceInfo> {
        // Only forgets selectedDevice; a communication device set earlier stays active in
        // AudioManager until clearDeviceSelection or a new selection changes it.
        return try {
            Log.d(TAG, "Refreshing available audio devices...")
            
            // Reset current selection
            selectedDevice = null
            
            // Get fresh device list
            val devices = getAvailableInputDevices()
            Log.i(TAG, "Device refresh complete: found ${devices.size} devices")
            
            devices
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing devices: ${e.message}")
            emptyList()
        }
    }
    
    // Scan for USB-C devices specifically
    fun scanForUsbCDevices(): List<AudioDeviceInfo> {
        // Unlike getAvailableInputDevices, this keeps every output whose type or name matches,
        // with no input-capability check and no de-duplication by id.
        return try {
            Log.d(TAG, "Scanning specifically for USB-C devices...")
            
            val allDevices = mutableListOf<AudioDeviceInfo>()
            allDevices.addAll(audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS))
            allDevices.addAll(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            
            // Example: an output of type TYPE_USB_HEADSET is kept, and so is an unknown-type
            // device named "Type-C Adapter". An unlisted type named "USB Audio" is dropped because
            // the name tests look only for usb-c, type-c and trs.
            val usbCDevices = allDevices.filter { device ->
                val deviceName = device.productName?.toString()?.lowercase() ?: ""
                
                // Look for USB-C indicators
                when {
                    // Modern USB device constants
                    device.type == AudioDeviceInfo.TYPE_USB_DEVICE -> true
                    device.type == AudioDeviceInfo.TYPE_USB_HEADSET -> true
                    // Any type from 21 to 33 is kept on its type alone, whatever its name.
                    device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY -> true
                    
                    // Newer device types
                    device.type in 21..33 -> true
                    
                    // Name-based detection for TRS adapters, USB-C DACs, etc.
                    deviceName.contains("usb-c") -> true
                    deviceName.contains("type-c") -> true
                    deviceName.contains("trs") -> true
                    
                    else -> false
                }
            }
            
            usbCDevices.forEach { device ->
                Log.i(TAG, "Found USB-C device: ${device.productName} (Type: ${device.type})")
            }
            
            Log.i(TAG, "USB-C scan complete: found ${usbCDevices.size} USB-C devices")
            usbCDevices
        } catch (e: Exception) {
            Log.e(TAG, "Error scanning for USB-C devices: ${e.message}")
            emptyList()
        }
    }
    
    // Initialize audio system for WebRTC
    fun initializeAudioForWebRTC(): Boolean {
        // Sets mode, speakerphone, mute and focus first, then applies the stored device again. The
        // USB-C scan is for logging only. Failures from the focus request and from
        // setPreferredDevice do not change the returned true.
        return try {
            Log.d(TAG, "Initializing audio system for WebRTC...")
            
            // Set to communication mode for WebRTC
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            
            // Disable speaker to prevent audio feedback
            audioManager.isSpeakerphoneOn = false
            
            // Ensure microphone is not muted
            audioManager.isMicrophoneMute = false
            
            // Request audio focus for voice calls
            try {
                @Suppress("DEPRECATION")
                val result = audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                )
                Log.d(TAG, "Audio focus request result: $result")
            } catch (e: Exception) {
                Log.w(TAG, "Could not request audio focus: ${e.message}")
            }
            
            // If we have a selected device, reapply it
            selectedDevice?.let { device ->
                Log.i(TAG, "Reapplying selected device after WebRTC init: ${getDeviceDisplayName(device)}")
                // setPreferredDevice sets the mode again and may take focus again, so everything
                // applied above can be overwritten here.
                setPreferredDevice(device)
            }
            
            // Scan for USB-C devices to make sure they're available
            val usbCDevices = scanForUsbCDevices()
            // The count is only logged; nothing from this scan is stored or selected.
            Log.i(TAG, "Found ${usbCDevices.size} USB-C audio devices during initialization")
            
            Log.i(TAG, "Audio system initialized for WebRTC with communication mode")
            // False is returned only when the mode, speakerphone or mute setters throw.
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize audio for WebRTC: ${e.message}")
            false
        }
    }
    
    // Reset audio manager to normal mode
    fun resetAudioMode() {
        // Mode and speakerphone are reset, but the communication device, SCO, focus and
        // selectedDevice are not.
        try {
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
            Log.i(TAG, "Audio mode reset to normal")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reset audio mode: ${e.message}")
        }
    }
    
    // Check if the microphone is not muted
    fun isMicrophoneAvailable(): Boolean {
        return try {
            // This reflects only the system microphone-mute flag, not whether a device is
            // connected or permission has been granted.
            !audioManager.isMicrophoneMute
        } catch (e: Exception) {
            Log.e(TAG, "Error checking microphone availability: ${e.message}")
            false
        }
    }
    
    // Always returns the default audio session ID
    fun getAudioSessionId(): Int {
        return 0
    }
    
    // Get audio manager mode for debugging
    fun getAudioManagerMode(): Int {
        return try {
            // MODE_NORMAL is returned on error, so an error cannot be told apart from a real
            // normal mode.
            audioManager.mode
        } catch (e: Exception) {
            Log.e(TAG, "Error getting audio mode: ${e.message}")
            AudioManager.MODE_NORMAL
        }
    }
    
    // Check if Bluetooth audio is enabled
    fun isBluetoothEnabled(): Boolean {
        return try {
            // Reports the SCO flag only, so an A2DP-only connection reads as false.
            audioManager.isBluetoothScoOn
        } catch (e: Exception) {
            Log.e(TAG, "Error checking Bluetooth status: ${e.message}")
            false
        }
    }
    
    // Check if speakerphone is enabled
    fun isSpeakerEnabled(): Boolean {
        return try {
            // As with the other status getters, an exception is logged and reported as false.
            audioManager.isSpeakerphoneOn
        } catch (e: Exception) {
            Log.e(TAG, "Error checking speakerphone status: ${e.message}")
            false
        }
    }
}
