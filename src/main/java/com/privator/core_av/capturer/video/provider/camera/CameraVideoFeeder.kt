/*
 * Defines two kinds of camera. Because both are data classes, two feeders are equal when their
 * kind, device and formats match, so lists of feeders can be compared directly.
 */
package com.privator.core_av.capturer.video.provider.camera

import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * A camera that feeds the video
 *
 * @property device the camera device name
 * @property supportedFormats the qualities the camera supports
 */
sealed class CameraVideoFeeder {
    abstract val device: String
    abstract val supportedFormats: List<FrameQuality>

    data class FRONT_CAMERA(override val device: String, override val supportedFormats: List<FrameQuality>) : CameraVideoFeeder()

    data class BACK_CAMERA(override val device: String, override val supportedFormats: List<FrameQuality>) : CameraVideoFeeder()
}
