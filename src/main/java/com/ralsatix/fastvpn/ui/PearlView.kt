/*
 * Hosts PearlRenderer in a transparent GL surface drawn above the window, rendering continuously.
 * frameReady is Compose state that turns true only after a redraw finishes on the current surface.
 * surfaceGeneration counts destroyed surfaces, so a late callback for an old surface cannot mark a
 * newer one ready.
 */
package com.ralsatix.fastvpn.ui

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.view.SurfaceHolder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PearlView(context: Context, val scene: PearlRenderer) : GLSurfaceView(context) {
    private var surfaceGeneration = 0
    var frameReady by mutableStateOf(false)
        private set

    init {
        setEGLContextClientVersion(2)
        // Draw above the host window on a transparent surface.
        setZOrderOnTop(true); setPreserveEGLContextOnPause(true)
        // RGBA8 gives the alpha that transparency needs, 16-bit depth serves the renderer's depth
        // test, and there is no stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0); holder.setFormat(PixelFormat.TRANSPARENT)
        setRenderer(scene); renderMode = RENDERMODE_CONTINUOUSLY
    }
    override fun surfaceDestroyed(holder: SurfaceHolder) { surfaceGeneration++; frameReady = false; super.surfaceDestroyed(holder) }
    override fun surfaceRedrawNeededAsync(holder: SurfaceHolder, drawingFinished: Runnable) {
        val generation = surfaceGeneration
        super.surfaceRedrawNeededAsync(holder, Runnable {
            drawingFinished.run()
            // This posts to the UI thread. If the surface was destroyed or became invalid in the
            // meantime, the generation check leaves frameReady false.
            postOnAnimation { if (generation == surfaceGeneration && holder.surface.isValid) frameReady = true }
        })
    }
}
