/*
 * Checks that ColorSquareView maps a touch point to saturation and value, clamps points outside
 * its bounds, and reports each pick to its listener.
 */
package com.meltalor.browser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColorSquareViewTest {
    private val view = ColorSquareView(RuntimeEnvironment.getApplication())
    private val canvas = Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))

    @Test
    fun touchPicksSaturationAndValueClampedToTheView() {
        // Drawing before layout, at zero size, must not fail.
        view.draw(canvas)
        view.layout(0, 0, 200, 100)
        view.draw(canvas)
        val picked = mutableListOf<Pair<Float, Float>>()
        view.setOnColorSelectedListener { s, v -> picked += s to v }

        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 25f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300f, -10f, 0))
        view.draw(canvas)
        // The expected pairs fit saturation = 1 − x/width and value = 1 − y/height. On a 200×100
        // view, (50, 25) gives (0.75, 0.75), and (300, −10) clamps to (200, 0) and gives (0, 1).
        assertEquals(listOf(0.75f to 0.75f, 0f to 1f), picked)
    }
}
