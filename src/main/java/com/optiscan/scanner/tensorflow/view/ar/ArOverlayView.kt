/*
 * The layer over the camera preview on which presenters draw the boxes of recognised codes.
 */
package com.optiscan.scanner.tensorflow.view.ar

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import app.scanner.camera.detector.overlay.box.ArRecognitionPresenter
import java.util.concurrent.CopyOnWriteArrayList

class ArOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val presenters: MutableList<ArRecognitionPresenter> = CopyOnWriteArrayList()

    fun add(presenter: ArRecognitionPresenter) {
        presenter.view = this
        presenters.add(presenter)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        presenters.forEach { it.draw(canvas) }
    }
}
