package com.privator.core_av.capturer.video.provider.camera

/**
 * Camera feeder change listener
 */
interface CameraFeederChangeListener {
    /**
     * Called once a feeder change ends
     *
     * @param feeder the feeder asked for
     * @param success true if the camera now in use is [feeder]
     */
    fun onFeederChanged(feeder: CameraVideoFeeder, success: Boolean)
}
