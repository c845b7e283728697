package com.privator.core_av.capturer.video

import java.nio.ByteBuffer

/**
 * A frame in YUV format
 *
 * @property yuvData the frame bytes
 * @property format the [android.graphics.ImageFormat] of the bytes
 * @property frameWidth the frame width
 * @property frameHeight the frame height
 * @property rotation the frame rotation
 * @property timestamp the frame timestamp in nanoseconds
 * @property byteBuffer the native buffer holding the bytes, if any
 */
class YuvFrame(
    val yuvData: ByteArray,
    val format: Int,
    val frameWidth: Int,
    val frameHeight: Int,
    val rotation: Int,
    val timestamp: Long,
    val byteBuffer: ByteBuffer?
)
