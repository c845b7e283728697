// Stand-in for Android WebRTC's media objects (org.webrtc), whose served AAR holds only
// Android-native libraries: a video source hands each captured frame, through its video processor,
// to its tracks, and each enabled track hands it to its sinks.
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Only video carries frames here. createVideoTrack registers the track on its source, and the
 * source's capturer observer passes each frame through any video processor to those tracks.
 */
class PeerConnectionFactory private constructor() {

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id, source).also { source.tracks.add(it) }

    fun createLocalMediaStream(label: String) = MediaStream(label)

    class Builder {
        // Unlike the library, which throws unless PeerConnectionFactory.initialize was called
        // first, this stub builds a factory with no setup.
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        fun builder() = Builder()
    }
}

class MediaConstraints {

    class KeyValuePair(val key: String, val value: String)

    val mandatory = mutableListOf<KeyValuePair>()
}

class MediaStream(val id: String) {

    val audioTracks = mutableListOf<AudioTrack>()

    val videoTracks = mutableListOf<VideoTrack>()

    fun addTrack(track: AudioTrack) = audioTracks.add(track)

    fun addTrack(track: VideoTrack) = videoTracks.add(track)

    fun removeTrack(track: AudioTrack) = audioTracks.remove(track)

    fun removeTrack(track: VideoTrack) = videoTracks.remove(track)

    /** Disposes the tracks still in the stream. */
    fun dispose() {
        (audioTracks + videoTracks).forEach { it.dispose() }
        audioTracks.clear()
        videoTracks.clear()
    }
}

abstract class MediaStreamTrack(private val id: String) {

    private var enabled = true

    private var disposed = false

    fun id() = id

    fun enabled() = enabled

    /**
     * Unlike the library, which throws on a disposed track and returns the native result, this
     * stub always stores the flag and returns true.
     */
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    open fun dispose() {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        disposed = true
    }
}

class AudioTrack(id: String) : MediaStreamTrack(id)

class VideoTrack(id: String, private val source: VideoSource) : MediaStreamTrack(id) {

    private val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }

    internal fun deliver(frame: VideoFrame) {
        if (enabled()) sinks.forEach { it.onFrame(frame) }
    }

    override fun dispose() {
        source.tracks.remove(this)
        sinks.clear()
        super.dispose()
    }
}

open class MediaSource {
    open fun dispose() = Unit
}

class AudioSource : MediaSource()

class VideoSource : MediaSource() {

    internal val tracks = CopyOnWriteArrayList<VideoTrack>()

    /** The width, height and fps last asked for by [adaptOutputFormat]. */
    var outputFormat: List<Int>? = null
        private set

    private var videoProcessor: VideoProcessor? = null

    private val trackSink = VideoSink { frame -> tracks.forEach { it.deliver(frame) } }

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) = Unit
        override fun onCapturerStopped() = Unit
        override fun onFrameCaptured(frame: VideoFrame) = videoProcessor?.onFrameCaptured(frame) ?: trackSink.onFrame(frame)
    }

    fun setVideoProcessor(processor: VideoProcessor?) {
        videoProcessor?.setSink(null)
        videoProcessor = processor
        processor?.setSink(trackSink)
    }

    /**
     * The library adapts captured frames to this format, but this stub only records it, so frames
     * pass through at their captured size and rate.
     */
    fun adaptOutputFormat(width: Int, height: Int, fps: Int) {
        outputFormat = listOf(width, height, fps)
    }

    override fun dispose() = setVideoProcessor(null)
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

interface VideoProcessor : CapturerObserver {
    fun setSink(sink: VideoSink?)
}

object JniCommon {
    /** The buffer lives on the JVM heap here, so the garbage collector frees it. */
    fun nativeFreeByteBuffer(buffer: ByteBuffer?) = Unit
}

class RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int)
    }
}
