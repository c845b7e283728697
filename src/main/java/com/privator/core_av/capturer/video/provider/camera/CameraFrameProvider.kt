/*
 * Adds camera choice to the frame provider. It lists front and back feeders, changes the current
 * feeder directly or by switching facing, reports through an optional listener, and maps a desired
 * quality onto one that the cameras support.
 */
package com.privator.core_av.capturer.video.provider.camera

import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * A frame provider fed by a camera
 */
interface CameraFrameProvider : FrameProvider {

    /**
     * The camera in use
     */
    var currentCameraFeeder: CameraVideoFeeder

    fun getFrontCameraFeeders(): List<CameraVideoFeeder>

    fun getBackCameraFeeders(): List<CameraVideoFeeder>

    fun setVideoFeeder(feederCamera: CameraVideoFeeder, cameraFeederChangeListener: CameraFeederChangeListener?): CameraFrameProvider

    fun switchVideoFeeder(cameraFeederChangeListener: CameraFeederChangeListener?): CameraFrameProvider

    fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality
}
