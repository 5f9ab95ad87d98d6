/*
 * Drives MainActivity through Robolectric. Each test launches the activity, then clicks its views
 * or calls the WebView callbacks the activity installed. It reads the outcome from the shadow
 * WebView, the shadow AudioManager, the started intents and the status text. The activity is
 * destroyed after each test.
 */
package com.meltalor.browser

import android.app.Activity
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = startLauncherActivity()
    private val activity = controller.get() as MainActivity
    /**
     * A getter, so each read sees the status text at that moment.
     */
    private val status get() = activity.requireViewById<TextView>(R.id.tv_status).text.toString()

    private fun click(id: Int) = activity.requireViewById<Button>(id).performClick()
    /**
     * Looks the view up in the most recently shown alert dialog, which is the audio dialog after
     * btn_audio is clicked.
     */
    private fun <T : android.view.View> dialogView(id: Int) = ShadowAlertDialog.getLatestAlertDialog().requireViewById<T>(id)

    @After
    fun destroy() {
        controller.destroy()
    }

    @Test
    fun goAndKeyboardGoLoadTheTypedAddress() {
        val field = activity.requireViewById<EditText>(R.id.et_url)
        field.setText("example.com")
        click(R.id.btn_go)
        assertEquals("https://example.com", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("https://example.com", status)

        field.setText("http://localhost:8080/a")
        // The keyboard Go action loads the URL as the button does, and an explicit scheme is kept.
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("http://localhost:8080/a", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun backAndForwardMoveOnlyWhenTheWebViewCan() {
        val shadow = shadowOf(activity.webView)
        click(R.id.btn_back)
        click(R.id.btn_forward)
        // With an empty history, neither button calls the WebView.
        assertEquals(0, shadow.goBackInvocations + shadow.goForwardInvocations)

        shadow.pushEntryToHistory("https://a.test/")
        shadow.pushEntryToHistory("https://b.test/")
        click(R.id.btn_back)
        click(R.id.btn_forward)
        // With two entries, Back moves to the first one and makes Forward possible, so each runs
        // once.
        assertEquals(1, shadow.goBackInvocations)
        assertEquals(1, shadow.goForwardInvocations)
    }

    @Test
    fun pageCallReachesTheRegisteredBridge() {
        assertTrue(activity.webView.settings.javaScriptEnabled)
        val bridge = shadowOf(activity.webView).getJavascriptInterface("BrowserBridge") as BrowserBridge
        assertEquals(35, JSONObject(bridge.getDeviceInfo()).getInt("sdk"))
    }

    @Test
    fun audioDialogListsInputsAndRoutesTheChoice() {
        val builtIn = audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Phone")
        val usb = audioDevice(AudioDeviceInfo.TYPE_USB_HEADSET, 2, "Acme")
        activity.shadowAudioManager().setInputDevices(listOf(builtIn, usb))
        val audioManager = activity.getSystemService(AudioManager::class.java)!!

        click(R.id.btn_audio)
        var group = dialogView<RadioGroup>(R.id.radioGroupMicrophones)
        // Three buttons: the layout's default entry plus one for each input device.
        assertEquals(3, group.childCount)
        (group.getChildAt(2) as RadioButton).isChecked = true
        dialogView<Button>(R.id.btnSelect).performClick()
        // Picking the USB headset, id 2, routes it and shows its label. Since the bridge was not
        // running, the choice also starts it.
        assertEquals(2, audioManager.communicationDevice?.id)
        assertEquals("🎧 USB Headset (Acme)", status)
        assertTrue(WebRtcAudioBridge.getInstance(activity).isActive())

        click(R.id.btn_audio)
        group = dialogView(R.id.radioGroupMicrophones)
        // A new dialog is inflated each time, so the default entry is checked again, and selecting
        // it clears the routing.
        assertTrue((group.getChildAt(0) as RadioButton).isChecked)
        dialogView<Button>(R.id.btnSelect).performClick()
        assertNull(audioManager.communicationDevice)
        assertEquals("Default Microphone", status)

        click(R.id.btn_audio)
        dialogView<Button>(R.id.btnCancel).performClick()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun webViewDownloadIsSavedAndReported() {
        shadowOf(activity.webView).downloadListener
            .onDownloadStart("data:text/plain;base64,SGVsbG8=", "ua", "attachment; filename=\"hi.txt\"", "text/plain", 5)
        // The result is posted back to the main thread, so the test waits until the status text
        // changes.
        assertTrue(idleUntil { status.isNotEmpty() })
        assertEquals("🚀 NUCLEAR DOWNLOAD SUCCESSFUL", status)
        // The file is saved under GP3D_Nuclear_Downloads in the app-specific external files
        // directory.
        val saved = File(activity.getExternalFilesDir(null), "GP3D_Nuclear_Downloads/hi.txt")
        assertEquals("Hello", saved.readText())
    }

    @Test
    fun uploadHandsThePickedFileToThePage() {
        click(R.id.btn_upload)
        // The upload button only runs script; the page's own file input would then open the
        // chooser.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("input[type=file]"))

        var received: Array<Uri>? = null
        // Minimal chooser parameters. Only createIntent matters to the activity, which starts that
        // intent for a result.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, { received = it }, params)
        val picked = Uri.parse("content://files/1")
        // Answers the started chooser intent; onActivityResult then hands the single picked URI to
        // the page callback.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received)
    }

    @Test
    fun pageMayUseTheMicrophoneButNotTheCamera() {
        val granted = mutableListOf<String>()
        var denied = false
        fun request(vararg resources: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://meet.test")
            override fun getResources() = arrayOf(*resources)
            override fun grant(resources: Array<String>) { granted += resources }
            override fun deny() { denied = true }
        }
        val client = shadowOf(activity.webView).webChromeClient
        // A request for audio plus video gets only audio granted.
        client.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
        client.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // A video-only request is denied.
        assertTrue(denied)
    }
}
