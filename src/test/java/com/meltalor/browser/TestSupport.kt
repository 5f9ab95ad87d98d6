package com.meltalor.browser

import android.app.Activity
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Starts the activity the manifest's launcher intent names, as the host does. */
@Suppress("UNCHECKED_CAST")
fun startLauncherActivity(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activityClass, intent).setup()
}

val Activity.webView: WebView get() = requireViewById(R.id.webview)

fun Activity.shadowAudioManager(): ShadowAudioManager =
    shadowOf(getSystemService(AudioManager::class.java)!!)

/** An AudioDeviceInfo with its own id, product name and address: an input (source) or an output (sink). */
fun audioDevice(type: Int, id: Int, name: String, address: String = "", input: Boolean = false): AudioDeviceInfo {
    val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = ReflectionHelpers.getField<Any>(device, "mPort")
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    ReflectionHelpers.setField(port, "mName", name)
    ReflectionHelpers.setField(port, "mAddress", address)
    val source = input || device.type != type // the builder knows only output types
    if (source) {
        ReflectionHelpers.setField(port, "mType", ReflectionHelpers.callStaticMethod<Int>(AudioDeviceInfo::class.java,
            "convertDeviceTypeToInternalInputDevice", ReflectionHelpers.ClassParameter.from(Int::class.java, type)))
    }
    ReflectionHelpers.setField(port, "mRole", if (source) AudioPort.ROLE_SOURCE else AudioPort.ROLE_SINK)
    return device
}

/** Runs the main looper until the condition holds or the time is up. */
fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(10)
    }
    return condition()
}
