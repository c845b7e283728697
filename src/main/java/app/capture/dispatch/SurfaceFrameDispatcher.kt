package app.capture.dispatch

import android.graphics.SurfaceTexture
import android.os.Handler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.JniCommon
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import video.capture.FrameCaptureSink
import video.capture.FrameVideoProcessor
import video.capture.MediaSourceRegistry
import video.capture.SurfaceTextureHelperRegistry
import video.capture.toVideoFrame

class SurfaceFrameDispatcher(
    private val sourceId: String,
    private val mediaStream: MediaStream,
    private val isScreenShare: Boolean,
    private val peerConnectionFactory: PeerConnectionFactory
) : FrameDispatcher {
    override var frameQuality: FrameQuality = FrameQuality()
        set(value) {
            // An equal quality skips re-adapting; the first differing value creates the video
            // source if needed.
            if (field == value) return
            field = value
            videoSource.adaptOutputFormat(value.width, value.height, value.fps)
        }

    override var state: FrameDispatcher.State = FrameDispatcher.State.UNINITIALIZED

    override val handler: Handler
        get() {
            return textureHelper.handler
        }

    override val surfaceTexture: SurfaceTexture
        get() {
            return textureHelper.surfaceTexture
        }

    override fun dispatch(frame: YuvFrame) {
        if (state != FrameDispatcher.State.STARTED) return

        if (!handler.looper.thread.isAlive) return

        // The callback frees the native buffer once the wrapped frame is released, so the YuvFrame
        // buffer must stay untouched after this call.
        val currentFrame = frame.toVideoFrame {
            JniCommon.nativeFreeByteBuffer(frame.byteBuffer)
        }
        // Frames reach the capturer observer on the helper's thread, not the caller's.
        handler.post {
            observerSink.onFrameCaptured(currentFrame)
        }
    }

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        if (state != FrameDispatcher.State.STARTED) return
        // Each request launches on the main thread in its own new scope.
        CoroutineScope(Dispatchers.Main).launch {
            frameSink.requestFrameCapture(onCaptureFrameListener)
        }
    }

    override fun start() {
        // Start is accepted only after init or stop; in any other state it is a no-op.
        if (state != FrameDispatcher.State.INITIALIZED && state != FrameDispatcher.State.STOPPED) return
        state = FrameDispatcher.State.STARTED
        observerSink.resume()
    }

    override fun stop() {
        // stop
        if (state != FrameDispatcher.State.STARTED) return
        state = FrameDispatcher.State.STOPPED
        // set paused
        observerSink.pause()
    }

    override fun dispose() {
        // dispose
        if (state == FrameDispatcher.State.UNINITIALIZED || state == FrameDispatcher.State.DISPOSED) return
        // The state is set before releasing, so a repeated call returns early.
        state = FrameDispatcher.State.DISPOSED
        // release the frame capturer
        observerSink.dispose()
        // Only the last dispatcher using the shared source and helper disposes and unregisters them.
        val lastUser = MediaSourceRegistry.releaseSource(sourceId)

        // Each release is wrapped so that a failing track dispose still lets the source be
        // disposed and both registry entries be removed.
        runCatching {
            // remove the video track from the stream, so disposing the stream later does not
            // dispose it again
            mediaStream.removeTrack(videoTrack)
            // dispose video track
            videoTrack.dispose()
        }

        if (lastUser) {
            runCatching {
                // dispose video source
                videoSource.dispose()
            }

            // remove helper from registry
            SurfaceTextureHelperRegistry.removeHelper(sourceId)
            //remove video source from registry
            MediaSourceRegistry.removeSource(sourceId)
        }
    }

    val textureHelper: SurfaceTextureHelper by lazy {
        // get helper from registry
        SurfaceTextureHelperRegistry.getHelper(sourceId)?.let {
            // if it's valid return it
            if (it.handler.looper.thread.isAlive) return@lazy it
        }

        //otherwise create a new one and store it in registry
        SurfaceTextureHelper.create(sourceId, PrivatorCoreAV.instance!!.rootEglBase?.eglBaseContext!!).apply {
            SurfaceTextureHelperRegistry.addHelper(sourceId, this) //store into registry
        }
    }

    /**
     * Must stay below the textureHelper declaration: the lazy fields declared further down are not
     * yet assigned when this block runs, so only textureHelper may be touched here.
     */
    init {
        // give life to helper
        textureHelper
    }

    val observerSink: PeriodicFrameCapturer by lazy {
        PeriodicFrameCapturer(videoSource.capturerObserver, handler)
    }

    private val videoSource: VideoSource by lazy {
        // A source found in the registry is reused as is; the processor is attached only to newly
        // created sources.
        MediaSourceRegistry.getSource(sourceId) as? VideoSource ?: peerConnectionFactory.createVideoSource(isScreenShare).apply {
            //every time we create a video source we set this processor
            setVideoProcessor(FrameVideoProcessor())
            MediaSourceRegistry.addSource(sourceId, this)
        }
    }

    private val videoTrack: VideoTrack by lazy {
        // The hash code keeps track ids distinct when two dispatchers share one sourceId and
        // therefore one registry source.
        peerConnectionFactory.createVideoTrack("ARDAMSv$sourceId${hashCode()}", videoSource)
    }

    private val frameSink: FrameCaptureSink by lazy {
        FrameCaptureSink()
    }

    override fun init() {
        if (state != FrameDispatcher.State.UNINITIALIZED) return

        //add frame sink to video track
        videoTrack.addSink(frameSink)

        //add it to mediaStream
        mediaStream.addTrack(videoTrack)
        MediaSourceRegistry.useSource(sourceId)

        //set initialized state
        state = FrameDispatcher.State.INITIALIZED
    }
}
