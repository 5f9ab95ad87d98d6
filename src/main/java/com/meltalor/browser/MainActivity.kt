/*
 * Runs a one-screen browser. onCreate inflates the layout, builds the audio device manager,
 * fetches the WebRTC audio bridge, configures the WebView and wires the toolbar buttons. Typed
 * text becomes a URL for the WebView. Page file pickers, microphone requests and downloads come
 * back through the WebView callbacks set in setUpWebView. The microphone dialog writes its choice
 * into the device manager, then starts or updates the audio bridge with it, and onDestroy releases
 * the bridge.
 */
package com.meltalor.browser

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.AudioDeviceInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RadioButton

import com.meltalor.browser.databinding.ActivityMainNewBinding
import com.meltalor.browser.databinding.DialogAudioInputBinding

/**
 * The browser screen: joins the WebView with the page bridge, the microphone choice, the WebRTC
 * audio bridge and the download manager.
 */
class MainActivity : Activity() {

    private val TAG = "MainActivity"
    /**
     * Request code that ties the chooser activity started in onShowFileChooser to its result in
     * onActivityResult.
     */
    private val FILE_CHOOSER_REQUEST = 1001

    private lateinit var binding: ActivityMainNewBinding
    private lateinit var audioDeviceManager: AudioDeviceManager
    private lateinit var audioBridge: WebRtcAudioBridge
    /**
     * Page callback waiting for a file pick; it is set when the page opens a chooser, and answered
     * and cleared in onActivityResult.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainNewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        audioDeviceManager = AudioDeviceManager(this)
        // Must be assigned before setUpWebView, which calls audioBridge.setWebView; reading the
        // lateinit field earlier would throw UninitializedPropertyAccessException.
        audioBridge = WebRtcAudioBridge.getInstance(this)
        setUpWebView(binding.webview)

        binding.btnGo.setOnClickListener { loadTypedUrl() }
        // Returns true, consuming the action and loading the URL, only for the Go action; other
        // actions return false so the field handles them as usual.
        binding.etUrl.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_GO).also { if (it) loadTypedUrl() }
        }
        // Both buttons check the history first, so with an empty history they do nothing.
        binding.btnBack.setOnClickListener { if (binding.webview.canGoBack()) binding.webview.goBack() }
        binding.btnForward.setOnClickListener { if (binding.webview.canGoForward()) binding.webview.goForward() }
        binding.btnAudio.setOnClickListener { showAudioInputDialog() }
        binding.btnUpload.setOnClickListener {
            // Clicks the first file input on the current page, and the click comes back to
            // onShowFileChooser below; the ?. makes this a no-op when the page has no file input.
            binding.webview.evaluateJavascript("document.querySelector('input[type=file]')?.click()", null)
        }

        // Asks for the app-level microphone permission, with request code 1, as soon as the screen
        // is created.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    }

    private fun setUpWebView(webView: WebView) {
        // Pages need JavaScript to reach the BrowserBridge interface, and DOM storage for local
        // storage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of opening
        // another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                filePathCallback = callback
                // Returning true tells the WebView that the chooser is handled and that the
                // callback will be answered later, in onActivityResult.
                startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST)
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Only audio capture is ever granted: a request for audio and video gets just
                // audio, and a request without audio is denied.
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    request.deny()
                }
            }
        }
        // Page scripts reach this object as window.BrowserBridge.
        webView.addJavascriptInterface(BrowserBridge(this), "BrowserBridge")
        audioBridge.setWebView(webView)
        // The name is guessed from the URL, the Content-Disposition header and the MIME type; for
        // example, 'attachment; filename="hi.txt"' gives hi.txt.
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // A new manager is built for each download, and its result message is posted with
            // runOnUiThread so the status view is only touched on the main thread.
            NuclearDownloadManager(this).forceDownload(url, filename) { _, message ->
                runOnUiThread { binding.tvStatus.text = message }
            }
        }
    }

    private fun loadTypedUrl() {
        val typed = binding.etUrl.text.toString().trim()
        if (typed.isEmpty()) return
        val url = if (typed.contains("://")) typed else "https://$typed"
        Log.i(TAG, "Loading $url")
        binding.tvStatus.text = url
        binding.webview.loadUrl(url)
    }

    private fun showAudioInputDialog() {
        val dialogBinding = DialogAudioInputBinding.inflate(layoutInflater)
        for (device in audioDeviceManager.getAvailableInputDevices()) {
            // Each button carries its AudioDeviceInfo in its tag, which the Select handler reads
            // back.
            dialogBinding.radioGroupMicrophones.addView(RadioButton(this).apply {
                text = audioDeviceManager.getDeviceDisplayName(device)
                tag = device
            })
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.audio_input)
            .setView(dialogBinding.root)
            .create()
        dialogBinding.btnSelect.setOnClickListener {
            val checkedId = dialogBinding.radioGroupMicrophones.checkedRadioButtonId
            // A button with no device tag, such as the layout's own default entry, gives null, and
            // so does having no button checked; null clears the preference instead of setting one.
            val device = dialogBinding.radioGroupMicrophones.findViewById<RadioButton>(checkedId)?.tag as? AudioDeviceInfo
            if (device == null) audioDeviceManager.clearDeviceSelection() else audioDeviceManager.setPreferredDevice(device)
            // A running bridge is switched to the new device; otherwise the bridge is started with
            // it, so the first choice also starts audio. selectedDevice is null after a clear.
            if (audioBridge.isActive()) {
                audioBridge.updateAudioDevice(audioDeviceManager.selectedDevice)
            } else {
                audioBridge.startAudioBridge(audioDeviceManager.selectedDevice)
            }
            binding.tvStatus.text = audioDeviceManager.getSelectedDeviceName()
            dialog.dismiss()
        }
        dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // Read as FileChooserParams.parseResult does, without needing a WebView provider.
            val picked = data?.data?.takeIf { resultCode == RESULT_OK }
            // A cancelled or empty pick passes null to the page. The callback is then cleared so a
            // finished chooser is never answered twice.
            filePathCallback?.onReceiveValue(picked?.let { arrayOf(it) })
            filePathCallback = null
        }
    }

    override fun onDestroy() {
        // Releases the bridge before the Activity's own teardown runs.
        audioBridge.cleanup()
        super.onDestroy()
    }
}
