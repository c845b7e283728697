package com.privator.core_av.capturer.video

/**
 * Frame capture listener
 */
interface CaptureFrameListener {
    /**
     * Success callback
     *
     * @param yuvFrame the captured frame
     */
    fun onSuccess(yuvFrame: YuvFrame)

    /**
     * Error callback
     *
     * @param reason the error reason
     */
    fun onError(reason: String)
}
