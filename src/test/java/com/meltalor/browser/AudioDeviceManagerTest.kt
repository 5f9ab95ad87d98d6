/*
 * Tests the audio device manager against Robolectric's shadow AudioManager. Each test fills the
 * shadow's input and output lists with fake devices. It then checks which devices the manager
 * lists, how it labels them, and which communication device, mode and audio focus it sets on the
 * AudioManager. Every test launches its own activity and destroys it afterwards.
 */
package com.meltalor.browser

import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioDeviceManagerTest {
    private val controller = startLauncherActivity()
    private val activity = controller.get()
    private val audioManager = activity.getSystemService(AudioManager::class.java)!!
    private val manager = AudioDeviceManager(activity)

    private val builtIn = audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Phone")
    private val usbHeadset = audioDevice(AudioDeviceInfo.TYPE_USB_HEADSET, 2, "Acme")
    private val bluetooth = audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 3, "Buds")
    private val speaker = audioDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 4, "Speaker")
    private val wiredOut = audioDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET, 5, "Jack")
    private val modem = audioDevice(AudioDeviceInfo.TYPE_TELEPHONY, 6, "Modem")
    private val trsAdapter = audioDevice(AudioDeviceInfo.TYPE_FM_TUNER, 7, "TRS adapter")

    /**
     * Replaces both shadow device lists; outputs default to none.
     */
    private fun devices(inputs: List<AudioDeviceInfo>, outputs: List<AudioDeviceInfo> = emptyList()) {
        activity.shadowAudioManager().setInputDevices(inputs)
        activity.shadowAudioManager().setOutputDevices(outputs)
    }

    @After
    fun destroy() {
        controller.destroy()
    }

    @Test
    fun listsInputCapableDevicesOnly() {
        // Inputs 1, 2, 6, 7 and outputs 4, 5, 2 give 1, 2, 7, 5. The telephony device and the
        // speaker are dropped, the wired headset is taken from the outputs and placed after the
        // inputs, and the USB headset already among the inputs is not repeated.
        devices(listOf(builtIn, usbHeadset, modem, trsAdapter), listOf(speaker, wiredOut, usbHeadset))
        assertEquals(listOf(1, 2, 7, 5), manager.getAvailableInputDevices().map { it.id })
        assertEquals(listOf(1, 2, 7, 5), manager.refreshDevices().map { it.id })
        // The USB scan expects the USB headset once for each list it appears in, plus the FM-tuner
        // device named 'TRS adapter'.
        assertEquals(listOf(2, 7, 2), manager.scanForUsbCDevices().map { it.id })
    }

    @Test
    fun labelsDevicesByKind() {
        // The built-in label omits the product name, the USB and Bluetooth labels add it in
        // parentheses, and the telephony type falls back to the microphone icon with the bare
        // name.
        assertEquals("📱 Built-in Microphone", manager.getDeviceDisplayName(builtIn))
        assertEquals("🎧 USB Headset (Acme)", manager.getDeviceDisplayName(usbHeadset))
        assertEquals("🔵 Bluetooth SCO (Buds)", manager.getDeviceDisplayName(bluetooth))
        assertEquals("🎤 Modem", manager.getDeviceDisplayName(modem))
    }

    @Test
    fun routesSelectsVerifiesAndClears() {
        devices(listOf(builtIn, usbHeadset))
        assertTrue(manager.setPreferredDevice(usbHeadset))
        assertSame(usbHeadset, audioManager.communicationDevice)
        // Choosing a device also puts the AudioManager into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertTrue(manager.verifyDeviceSelection())

        audioManager.setCommunicationDevice(builtIn)
        // When another device takes over, verification fails, and the next assertion expects the
        // check to have routed the choice back.
        assertFalse(manager.verifyDeviceSelection())
        assertSame(usbHeadset, audioManager.communicationDevice)

        assertTrue(manager.clearDeviceSelection())
        assertNull(audioManager.communicationDevice)
        assertEquals("Default Microphone", manager.getSelectedDeviceName())
        // With no choice held, verification passes.
        assertTrue(manager.verifyDeviceSelection())

        manager.setPreferredDevice(usbHeadset)
        manager.refreshDevices()
        // Refreshing drops the selection even though the chosen headset is still listed.
        assertNull(manager.selectedDevice)
    }

    @Test
    fun nuclearUsbCFindsTheUsbDeviceAmongOutputs() {
        val usbDac = audioDevice(AudioDeviceInfo.TYPE_USB_DEVICE, 8, "DAC")
        devices(listOf(builtIn), listOf(speaker, usbDac))
        // With only a built-in input, the USB device among the outputs is selected and routed.
        assertTrue(manager.enableNuclearUSBCAudio())
        assertSame(usbDac, manager.selectedDevice)
        assertSame(usbDac, audioManager.communicationDevice)

        devices(listOf(builtIn), listOf(speaker))
        // Without any USB device, it reports false.
        assertFalse(manager.enableNuclearUSBCAudio())
    }

    @Test
    fun aChosenMicrophoneIsRoutedThroughTheOutputOfTheSameDevice() {
        // The microphone and the output share the product name and the address card=1;device=0.
        // Choosing the microphone must route to that output.
        val usbMic = audioDevice(AudioDeviceInfo.TYPE_USB_DEVICE, 9, "Dongle", "card=1;device=0", input = true)
        val usbOut = audioDevice(AudioDeviceInfo.TYPE_USB_HEADSET, 10, "Dongle", "card=1;device=0")
        val earpiece = audioDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 11, "Earpiece")
        devices(listOf(builtIn, usbMic), listOf(speaker, usbOut))
        activity.shadowAudioManager().setAvailableCommunicationDevices(listOf(earpiece, speaker, usbOut))

        assertTrue(manager.setPreferredDevice(usbMic))
        assertSame(usbOut, audioManager.communicationDevice)
        assertTrue(manager.verifyDeviceSelection())
        // The built-in microphone is routed to the earpiece taken from the available communication
        // devices.
        assertTrue(manager.setPreferredDevice(builtIn))
        assertSame(earpiece, audioManager.communicationDevice)

        // The forced mode selects the USB microphone from the inputs, while routing still goes to
        // that device's output.
        assertTrue(manager.enableNuclearUSBCAudio())
        assertSame(usbMic, manager.selectedDevice)
        assertSame(usbOut, audioManager.communicationDevice)
    }

    @Test
    fun repeatedForcingHoldsAndReleasesFocusWithOneListener() {
        val usbDac = audioDevice(AudioDeviceInfo.TYPE_USB_DEVICE, 8, "DAC")
        devices(listOf(builtIn), listOf(speaker, usbDac))
        val shadow = activity.shadowAudioManager()
        manager.enableNuclearUSBCAudio()
        // The first forcing holds focus with a listener. The second must abandon focus with that
        // same listener and request it again with it, rather than create a new one.
        val held = shadow.lastAudioFocusRequest.listener
        manager.enableNuclearUSBCAudio()
        assertSame(held, shadow.lastAbandonedAudioFocusListener)
        assertSame(held, shadow.lastAudioFocusRequest.listener)
    }
}
