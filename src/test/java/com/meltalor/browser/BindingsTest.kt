/*
 * Checks the generated view binding classes for the three layouts. Inflating each one yields views
 * carrying the expected ids, inflating with a parent attaches the root to it, and bind on an
 * incomplete view tree fails with an error naming the first missing view.
 */
package com.meltalor.browser

import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import com.meltalor.browser.databinding.ActivityMainBinding
import com.meltalor.browser.databinding.ActivityMainNewBinding
import com.meltalor.browser.databinding.DialogAudioInputBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(context)

    @Test
    fun eachBindingInflatesItsLayoutAndHandsBackItsViews() {
        val main = ActivityMainBinding.inflate(inflater)
        assertEquals(listOf(R.id.btn_menu, R.id.btn_star, R.id.et_url, R.id.iv_app_icon, R.id.tv_status, R.id.webview),
            listOf(main.btnMenu, main.btnStar, main.etUrl, main.ivAppIcon, main.tvStatus, main.webview).map { it.id })
        // This layout's root is the view with id main_layout.
        assertSame(main.root, main.mainLayout)

        val parent = LinearLayout(context)
        // Passing true attaches the inflated root to parent.
        val screen = ActivityMainNewBinding.inflate(inflater, parent, true)
        assertSame(parent, screen.root.parent)
        assertEquals(listOf(R.id.btn_audio, R.id.btn_back, R.id.btn_forward, R.id.btn_go, R.id.btn_upload, R.id.et_url, R.id.tv_status, R.id.webview),
            listOf(screen.btnAudio, screen.btnBack, screen.btnForward, screen.btnGo, screen.btnUpload, screen.etUrl, screen.tvStatus, screen.webview).map { it.id })

        val dialog = DialogAudioInputBinding.inflate(inflater)
        // The dialog's default entry sits inside the microphone group, next to the buttons
        // MainActivity adds.
        assertSame(dialog.radioGroupMicrophones, dialog.radioDefaultMic.parent)
        assertEquals(listOf(R.id.btnCancel, R.id.btnSelect), listOf(dialog.btnCancel, dialog.btnSelect).map { it.id })
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        val root = LinearLayout(context)
        root.addView(ImageButton(context).apply { id = R.id.btn_menu })
        // Only btn_menu exists, so btn_star, next among the binding's required views, is the first
        // one missing, and it is reported by its full resource name.
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(root) }
        assertEquals("Missing required view with ID: com.meltalor.browser:id/btn_star", error.message)
    }
}
