/*
 * Checks the conversions between YuvFrame and WebRTC VideoFrame. An NV21 frame goes to a
 * VideoFrame and back, NV21 bytes are read out at each rotation, retain and release drive the
 * release callback, and the intermediate I420 buffer gets released.
 */
package video.capture

import android.graphics.ImageFormat
import com.privator.core_av.capturer.video.YuvFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.webrtc.VideoFrame

class VideoFrameConversionsTest {

    /** A 4x2 NV21 frame: Y 0..7, then V and U of the two chroma columns. */
    private val nv21 = byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11)

    @Test
    fun nv21BytesFollowTheRotation() {
        var released = 0
        // Rotation 90 and timestamp 5 go into the frame, and released counts calls of the release
        // callback.
        val frame = YuvFrame(nv21, ImageFormat.NV21, 4, 2, 90, 5L, null).toVideoFrame { released++ }
        val i420 = frame.buffer.toI420()

        assertArrayEquals(nv21, i420.toNV21ByteArray(0))
        // At 90 degrees the 4x2 luma becomes 2x4, and each output row is one input column read
        // bottom to top: 4, 0, then 5, 1. The single chroma row of two VU pairs becomes a column,
        // so the pairs keep their order.
        assertArrayEquals(byteArrayOf(4, 0, 5, 1, 6, 2, 7, 3, 20, 10, 21, 11), i420.toNV21ByteArray(90))
        assertArrayEquals(byteArrayOf(7, 6, 5, 4, 3, 2, 1, 0, 21, 11, 20, 10), i420.toNV21ByteArray(180))
        assertArrayEquals(byteArrayOf(3, 7, 2, 6, 1, 5, 0, 4, 21, 11, 20, 10), i420.toNV21ByteArray(270))

        val yuvFrame = frame.toYuvFrame()
        // toYuvFrame writes the rotation into the bytes, so width and height swap to 2 and 4,
        // while rotation 90 and timestamp 5 are kept as metadata.
        assertEquals(listOf<Any>(2, 4, 90, 5L), listOf(yuvFrame.frameWidth, yuvFrame.frameHeight, yuvFrame.rotation, yuvFrame.timestamp))
        assertArrayEquals(byteArrayOf(4, 0, 5, 1, 6, 2, 7, 3, 20, 10, 21, 11), yuvFrame.yuvData)

        // One retain needs one extra release, because the callback fires only when the count drops
        // to zero.
        frame.retain()
        frame.release()
        assertEquals(0, released)
        frame.release()
        assertEquals(1, released)

        // A buffer that converts to a new I420 buffer gets that one released.
        val converted = object : VideoFrame.I420Buffer by i420 {
            override fun release() {
                released++
            }
        }
        VideoFrame(object : VideoFrame.Buffer by converted {
            override fun toI420() = converted
        }, 0, 0L).toYuvFrame()
        // The count goes from 1 to 2, which is the one release that toYuvFrame made of the
        // converted buffer.
        assertEquals(2, released)
    }
}
