/*
 * Draws a saturation/brightness square for one hue and turns touches on it into saturation and
 * value in 0..1. onSizeChanged records the size that both onDraw and onTouchEvent rely on, and
 * drawing is skipped until that happens. Touches update the shared saturation and value, call the
 * listener and redraw. setCurrentHue changes only the base color.
 */
package com.meltalor.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View

/**
 * Vista de selector de color tipo cuadrado HSV moderno
 * Implementa un canvas de saturación/brillo con indicador de selección
 */
class ColorSquareView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    
    /**
     * Set from onSizeChanged. Both stay zero until the first layout.
     */
    private var width = 0f
    private var height = 0f
    
    private var currentHue = 0f
    private var currentSaturation = 0.5f
    private var currentValue = 0.8f
    
    /**
     * Receives saturation first, then value, after every down or move touch.
     */
    private var onColorSelectedListener: ((Float, Float) -> Unit)? = null

    init {
        setBackgroundColor(Color.WHITE)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        if (width <= 0 || height <= 0) return

        // Crear gradiente de saturación/brillo
        val saturationColors = intArrayOf(
            Color.HSVToColor(floatArrayOf(currentHue, 1f, 1f)),
            Color.WHITE
        )
        
        // Runs from transparent at the top to black at the bottom. Drawn last, it darkens the
        // layers below, so value is 1 at the top and 0 at the bottom.
        val valueColors = intArrayOf(
            Color.TRANSPARENT,
            Color.BLACK
        )

        // Dibujar fondo con color base
        paint.color = Color.HSVToColor(floatArrayOf(currentHue, 1f, 1f))
        paint.shader = null
        // A solid hue layer. The horizontal gradient over it runs from the pure hue at the left
        // edge to white at the right, so saturation falls from 1 to 0 left to right.
        canvas.drawRect(0f, 0f, width, height, paint)

        // Dibujar gradiente de saturación (horizontal)
        val saturationGradient = LinearGradient(
            0f, 0f, width, 0f,
            saturationColors,
            null,
            Shader.TileMode.CLAMP
        )
        paint.shader = saturationGradient
        canvas.drawRect(0f, 0f, width, height, paint)

        // Dibujar gradiente de brillo (vertical)
        val valueGradient = LinearGradient(
            0f, 0f, 0f, height,
            valueColors,
            null,
            Shader.TileMode.CLAMP
        )
        paint.shader = valueGradient
        canvas.drawRect(0f, 0f, width, height, paint)

        // Resetear shader para indicador
        paint.shader = null

        // Calcular posición del indicador
        val indicatorX = width * (1f - currentSaturation)
        // This is the inverse of the touch mapping. With width 200 and saturation 0.5, x is 100.
        // With height 100 and value 0.8, y is 20.
        val indicatorY = height * (1f - currentValue)

        // Dibujar indicador de selección (círculo blanco con anillo negro interior)
        indicatorPaint.color = Color.WHITE
        indicatorPaint.style = Paint.Style.FILL
        // The radii 15, 12 and 8 give an outer white ring, a black ring, and a center filled with
        // the selected color.
        canvas.drawCircle(indicatorX, indicatorY, 15f, indicatorPaint)

        indicatorPaint.color = Color.BLACK
        indicatorPaint.style = Paint.Style.FILL
        canvas.drawCircle(indicatorX, indicatorY, 12f, indicatorPaint)

        // Dibujar círculo interior con el color seleccionado
        val selectedColor = Color.HSVToColor(floatArrayOf(currentHue, currentSaturation, currentValue))
        indicatorPaint.color = selectedColor
        canvas.drawCircle(indicatorX, indicatorY, 8f, indicatorPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Clamping pins a drag that goes past an edge to that edge's saturation or value.
                val x = event.x.coerceIn(0f, width)
                val y = event.y.coerceIn(0f, height)
                
                // Calcular saturación y brillo basados en la posición
                currentSaturation = (1f - (x / width)).coerceIn(0f, 1f)
                currentValue = (1f - (y / height)).coerceIn(0f, 1f)
                
                onColorSelectedListener?.invoke(currentSaturation, currentValue)
                invalidate()
                // Returning true on down makes the following move events come to this view.
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    fun setCurrentHue(hue: Float) {
        // Saturation and value are kept as they are, and the listener is not called.
        currentHue = hue
        invalidate()
    }

    fun setOnColorSelectedListener(listener: (Float, Float) -> Unit) {
        onColorSelectedListener = listener
    }
}
