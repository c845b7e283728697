// Stand-in for Android WebRTC's frames and buffers (org.webrtc), whose served AAR holds only
// Android-native libraries: buffers are counted references on the JVM heap, and NV21 converts to
// I420 in Kotlin.
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

/**
 * A frame shares its buffer's reference count, and the NV21 conversion copies planes into a heap
 * I420 buffer.
 */
interface RefCounted {
    fun retain()
    fun release()
}

/** Counts references from one, and runs the callback when the last one is released. */
class RefCountDelegate(private val releaseCallback: Runnable?) : RefCounted {

    private val refCount = AtomicInteger(1)

    /**
     * Unlike the library, which throws when retain or release is called on an already released
     * object, this count checks nothing and may go below zero.
     */
    override fun retain() {
        refCount.incrementAndGet()
    }

    override fun release() {
        if (refCount.decrementAndGet() == 0) releaseCallback?.run()
    }
}

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) : RefCounted by buffer {

    val rotatedWidth: Int
        get() = if (rotation % 180 == 0) buffer.width else buffer.height

    val rotatedHeight: Int
        get() = if (rotation % 180 == 0) buffer.height else buffer.width

    interface Buffer : RefCounted {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    interface TextureBuffer : Buffer
}

class JavaI420Buffer private constructor(override val width: Int, override val height: Int) : VideoFrame.I420Buffer, RefCounted by RefCountDelegate(null) {

    override val strideY get() = width
    override val strideU get() = (width + 1) / 2
    override val strideV get() = strideU

    private val y = ByteArray(strideY * height)
    private val u = ByteArray(strideU * ((height + 1) / 2))
    private val v = ByteArray(u.size)

    /** Each read gives a fresh view, so a relative read leaves the next one at the start. */
    override val dataY: ByteBuffer get() = ByteBuffer.wrap(y)
    override val dataU: ByteBuffer get() = ByteBuffer.wrap(u)
    override val dataV: ByteBuffer get() = ByteBuffer.wrap(v)

    override fun toI420() = apply { retain() }

    companion object {
        fun allocate(width: Int, height: Int) = JavaI420Buffer(width, height)
    }
}

class NV21Buffer(private val data: ByteArray, override val width: Int, override val height: Int, releaseCallback: Runnable?) : VideoFrame.Buffer, RefCounted by RefCountDelegate(releaseCallback) {

    /** Splits NV21's interleaved V and U plane, which follows the Y plane, into I420's U and V planes. */
    override fun toI420() = JavaI420Buffer.allocate(width, height).also {
        val lumaSize = width * height
        it.dataY.put(data, 0, lumaSize)
        val dataU = it.dataU
        val dataV = it.dataV
        for (i in 0 until dataU.capacity()) {
            dataV.put(data[lumaSize + 2 * i])
            dataU.put(data[lumaSize + 2 * i + 1])
        }
    }
}
