// Stand-in for Android WebRTC's EGL and texture helpers (org.webrtc), whose served AAR holds only
// Android-native libraries. GL rendering is a device: the helper runs its own handler thread and
// surface texture, and a texture buffer reads as a blank image of the texture's size.
package org.webrtc

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread

/**
 * EglBase gives an empty context that SurfaceTextureHelper.create ignores, and the helper only
 * starts a handler thread.
 */
interface EglBase {

    interface Context

    val eglBaseContext: Context

    companion object {
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
        }
    }
}

class SurfaceTextureHelper private constructor(val handler: Handler) {

    val surfaceTexture = SurfaceTexture(0)

    /** The size that the camera writes into the texture. */
    @Volatile
    var textureWidth = 0
        private set

    @Volatile
    var textureHeight = 0
        private set

    /**
     * The library rejects a width or height that is not positive, but this stub accepts any.
     */
    fun setTextureSize(textureWidth: Int, textureHeight: Int) {
        this.textureWidth = textureWidth
        this.textureHeight = textureHeight
        surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight)
    }

    fun createTextureBuffer(width: Int, height: Int, transformMatrix: Matrix): VideoFrame.TextureBuffer = TextureBufferImpl(width, height)

    private class TextureBufferImpl(override val width: Int, override val height: Int) : VideoFrame.TextureBuffer, RefCounted by RefCountDelegate(null) {
        override fun toI420() = JavaI420Buffer.allocate(width, height)
    }

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context): SurfaceTextureHelper {
            val thread = HandlerThread(threadName)
            thread.start()
            return SurfaceTextureHelper(Handler(thread.looper))
        }
    }
}
