package video.capture

import android.graphics.ImageFormat
import com.privator.core_av.capturer.video.YuvFrame
import org.webrtc.NV21Buffer
import org.webrtc.VideoFrame

/**
 * Generates an NV21 representation inside a byte array, with the
 * Y plane first followed by the interleaved V and U plane.
 * Y plane doesn't have stride, there is only one byte per pixel.
 * When the Y stride matches the width and no rotation is requested the planes are copied directly,
 * otherwise every pixel is copied applying the rotation.
 *
 * @param rotation the rotation to be applied
 * @return a byte array with the NV21 data.
 */
fun VideoFrame.I420Buffer.toNV21ByteArray(rotation: Int): ByteArray {
    // 4:2:0 sampling gives one luma byte per pixel plus a quarter each for V and U; 640x480 gives
    // 307200 + 153600 = 460800 bytes.
    val nv21Size = width * height * 3 / 2
    val bytes = ByteArray(nv21Size)
    return if (strideY == width && rotation == 0) {
        // A single bulk copy of the Y plane is valid only because its rows carry no padding.
        dataY.get(bytes, 0, width * height)
        var i = width * height
        for (j in 0 until height / 2) {
            for (k in 0 until width / 2) {
                // NV21 interleaves V before U; each chroma row is read with its own stride.
                bytes[i++] = dataV[k + j * strideV]
                bytes[i++] = dataU[k + j * strideU]
            }
        }
        bytes
    } else {
        fillRotatedNv21(rotation, bytes)
        bytes
    }
}

private fun VideoFrame.I420Buffer.fillRotatedNv21(rotation: Int, yuvByteArray: ByteArray) {
    val lumaSize = width * height
    val chromaWidth = width / 2
    val chromaHeight = height / 2
    // For 90 and 270 the output is height pixels wide, so destination rows use that width.
    val xSizeTarget: Int = if (isQuarterTurn(rotation)) height else width
    for (x in 0 until height) {
        for (y in 0 until width) {
            yuvByteArray[(if (isQuarterTurn(rotation)) x else y) + (if (isQuarterTurn(rotation)) y else x) * xSizeTarget] = dataY[rotatedIndex(rotation, x, y, false, strideY)]
            if (y < chromaWidth && x < chromaHeight) {
                val indexChroma = ((if (isQuarterTurn(rotation)) x else y) + (if (isQuarterTurn(rotation)) y else x) * xSizeTarget / 2) * 2
                yuvByteArray[lumaSize + indexChroma] = dataV[rotatedIndex(rotation, x, y, true, strideV)]
                yuvByteArray[lumaSize + indexChroma + 1] = dataU[rotatedIndex(rotation, x, y, true, strideU)]
            }
        }
    }
}

/** Index in the source plane of the pixel at row [x] and column [y], mirrored as required by the rotation. */
private fun VideoFrame.I420Buffer.rotatedIndex(rotation: Int, x: Int, y: Int, chroma: Boolean = true, stride: Int): Int {
    val cw = if (chroma) width / 2 else width
    val ch = if (chroma) height / 2 else height
    val reverseRow = ch - 1 - x
    val column = if (rotation < 180) y else cw - 1 - y
    // rotation % 270 == 0 holds for 0 and 270, so rows are read top-down there and bottom-up for
    // 90 and 180; columns are mirrored for 180 and 270.
    return column + if (rotation % 270 == 0) x * stride else reverseRow * stride
}

private fun isQuarterTurn(rotation: Int): Boolean = rotation == 90 || rotation == 270

/**
 * The reported dimensions are the rotated ones, matching the rotation applied to the bytes. The
 * retained buffer that toI420 returns is released once its bytes are copied.
 */
fun VideoFrame.toYuvFrame(): YuvFrame {
    val buffer = buffer.toI420()
    return YuvFrame(buffer.toNV21ByteArray(rotation).also { buffer.release() },
            ImageFormat.NV21,
            rotatedWidth,
            rotatedHeight,
            rotation,
            timestampNs,
            null)
}

/**
 * The callback goes to NV21Buffer, which runs it when the buffer is released.
 */
fun YuvFrame.toVideoFrame(callback: Runnable): VideoFrame =
        VideoFrame(NV21Buffer(yuvData, frameWidth, frameHeight, callback), rotation, timestamp)
