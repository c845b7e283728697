package com.privator.core_av.capturer.video.provider

/**
 * Frame quality
 *
 * @property width the frame width
 * @property height the frame height
 * @property fps the frames per second
 */
data class FrameQuality(val width: Int = 640, val height: Int = 480, val fps: Int = 30)
