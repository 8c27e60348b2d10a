/*
 * Shows one bitmap through a single Matrix that maps bitmap coordinates to view coordinates, with
 * pinch zoom, one-finger drag while zoomed, and double-tap zoom toggling. resetToFit makes the
 * fitting scale both the minimum and the current scale and centres the image. Each gesture posts a
 * scale or translation onto the matrix, updates currentScale to match, calls constrain to pull the
 * translation back into range, then invalidates. onDraw concatenates the matrix onto the canvas.
 */
package com.briberen.jianpu

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.min

/**
 * 简单可缩放/平移位图视图：双指缩放 + 单指拖拽 + 双击放大/复位。
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    private var bitmap: Bitmap? = null
    private val matrix = Matrix()              // 表示 位图→视图 的完整变换（适配+缩放+平移）
    private val drawRect = RectF()
    private var minScale = 1f                  // 适配时的缩放（即最小）
    private var currentScale = 1f

    fun setBitmap(bmp: Bitmap?) {
        bitmap = bmp
        // Fitting needs a laid-out view, and onSizeChanged refits once a size exists.
        if (bmp != null) resetToFit() else invalidate()
    }

    private fun resetToFit() {
        val bmp = bitmap ?: return
        // Skipping zero sizes avoids an infinite or zero fit scale.
        if (bmp.width == 0 || bmp.height == 0 || width == 0 || height == 0) { invalidate(); return }
        // Example: a 1000x500 bitmap in a 500x500 view gives s = 0.5, a 500x250 image and dy =
        // 125.
        val s = min(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
        minScale = s
        currentScale = s
        matrix.reset()
        matrix.postScale(s, s)
        val dx = (width - bmp.width * s) / 2f
        val dy = (height - bmp.height * s) / 2f
        matrix.postTranslate(dx, dy)
        invalidate()
    }

    private val values = FloatArray(9)
    /** 把平移钳制在合理范围内，避免拖到看不见 */
    private fun constrain() {
        val bmp = bitmap ?: return
        // 从 matrix 的拷贝读出当前平移，再用 currentScale 算缩放后的图像尺寸。
        imageMatrix.set(matrix)
        imageMatrix.getValues(values)
        val tx = values[Matrix.MTRANS_X]; val ty = values[Matrix.MTRANS_Y]
        val w = bmp.width * currentScale; val h = bmp.height * currentScale
        // When the image is wider than the view, the coerceAtLeast term is 0, so tx stays in
        // [width - w, 0]. Example: width 500 and w 1250 give [-750, 0].
        val minX = width - w - (width - w).coerceAtLeast(0f) / 2f
        val maxX = 0f
        val dx = when {
            // An image narrower than the view is always re-centred on this axis.
            w <= width -> (width - w) / 2f - tx
            else -> tx.coerceIn(minX, maxX) - tx
        }
        val minY = height - h - (height - h).coerceAtLeast(0f) / 2f
        val maxY = 0f
        val dy = when {
            h <= height -> (height - h) / 2f - ty
            else -> ty.coerceIn(minY, maxY) - ty
        }
        matrix.postTranslate(dx, dy)
    }

    private val imageMatrix = Matrix()           // constrain() 用的临时拷贝

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val factor = d.scaleFactor
            // Total scale is clamped between the fit scale and six times it, and applied is the
            // step from the current scale. Example: minScale 0.5, currentScale 0.5 and factor 14
            // give target 3 and applied 6.
            val target = (currentScale * factor).coerceIn(minScale, minScale * 6f)
            val applied = target / currentScale
            matrix.postScale(applied, applied, d.focusX, d.focusY)
            currentScale = target
            constrain()
            invalidate()
            return true
        }
    })
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Scales within 1% of the fit scale count as unzoomed.
            if (currentScale > minScale * 1.01f) {   // 放大时才允许平移
                // The scroll distances are the old position minus the new one, so negating them
                // moves the image with the finger.
                matrix.postTranslate(-dx, -dy)
                constrain()
                invalidate()
            }
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (currentScale > minScale * 1.01f) {
                resetToFit()
            } else {
                // Zooms to 2.5 times the fit scale about the tap point. Here currentScale is at
                // most 1.01 times the fit scale.
                val target = minScale * 2.5f
                val factor = target / currentScale
                matrix.postScale(factor, factor, e.x, e.y)
                currentScale = target
                constrain()
                invalidate()
            }
            return true
        }
    })

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (bitmap != null) resetToFit()
    }

    override fun onDraw(canvas: Canvas) {
        val bmp = bitmap ?: return
        drawRect.set(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
        canvas.concat(matrix)
        // The bitmap is drawn in its own coordinates, and the concatenated matrix places it.
        canvas.drawBitmap(bmp, null, drawRect, null)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // 放大时把滑动交给本视图——取消父视图的拦截
        if (currentScale > minScale * 1.01f) parent?.requestDisallowInterceptTouchEvent(true)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Lets the parent intercept again once the gesture ends.
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Consuming every event keeps both detectors fed through the whole gesture.
        return true
    }
}
