package com.meltalor.browser

import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app under Robolectric, its host: not a test (it asserts nothing and is left out of
 * the default run). `mvn -q test -Dtest=StartApp -Dstart.url=example.com` starts the launcher
 * activity, types the address into the address field, presses Go and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = startLauncherActivity().get()
        activity.requireViewById<EditText>(R.id.et_url).setText(System.getProperty("start.url", "example.com"))
        activity.requireViewById<Button>(R.id.btn_go).performClick()

        val webView = activity.requireViewById<WebView>(R.id.webview)
        val interfaces = ReflectionHelpers.getField<Map<String, Any>>(shadowOf(webView), "javascriptInterfaces")
        println("Activity:       ${activity.javaClass.name}")
        println("Address field:  ${activity.requireViewById<EditText>(R.id.et_url).text}")
        println("Status:         ${activity.requireViewById<TextView>(R.id.tv_status).text}")
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("JS interfaces:  ${interfaces.keys}")
    }
}
