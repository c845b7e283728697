/*
 * Sets the contract for the side that turns provided frames into video on a stream. It owns the
 * handler and surface texture that a provider draws on, takes raw YUV frames through dispatch, and
 * can hand one frame back to a listener. Its state moves through init, start, stop and dispose.
 */
package com.privator.core_av.capturer.video.dispatcher

import android.graphics.SurfaceTexture
import android.os.Handler
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * Dispatches the provided frames to a stream
 */
interface FrameDispatcher {

    /**
     * The quality the frames are dispatched with
     */
    var frameQuality: FrameQuality

    /**
     * The dispatcher state
     */
    var state: State

    /**
     * The handler of the thread the frames are dispatched on
     */
    val handler: Handler

    /**
     * The surface texture the frames are drawn on
     */
    val surfaceTexture: SurfaceTexture

    /**
     * Dispatch a frame
     */
    fun dispatch(frame: YuvFrame)

    /**
     * Capture the next dispatched frame
     */
    fun captureFrame(onCaptureFrameListener: CaptureFrameListener)

    fun init()

    fun start()

    fun stop()

    fun dispose()

    enum class State {
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        STOPPED,
        DISPOSED
    }
}
