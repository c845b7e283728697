/*
 * Checks the surface dispatcher's life cycle and how dispatchers with the same id share registry
 * entries. It also checks that dispatched YUV frames reach the stream's track only while started,
 * that a one-shot capture returns an NV21 frame on the main thread, and that a conversion failure
 * reaches the listener as an error.
 */
package app.capture.dispatch

import android.graphics.ImageFormat
import android.os.Looper
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameQuality
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.NV21Buffer
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import support.idleMainUntil
import video.capture.FrameCaptureSink
import video.capture.MediaSourceRegistry
import video.capture.SurfaceTextureHelperRegistry
import video.capture.toNV21ByteArray

@RunWith(RobolectricTestRunner::class)
class SurfaceFrameDispatcherTest {

    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    private val mediaStream = factory.createLocalMediaStream("local")
    private lateinit var dispatcher: SurfaceFrameDispatcher

    @Before
    fun setUp() {
        // Sets the static core instance before any dispatcher is built.
        PrivatorCoreAV(RuntimeEnvironment.getApplication())
        dispatcher = SurfaceFrameDispatcher("screen", mediaStream, true, factory)
    }

    /** Records each result with the thread it came on. */
    private class RecordingListener : CaptureFrameListener {
        val results = mutableListOf<Pair<Any, Thread>>()
        override fun onSuccess(yuvFrame: YuvFrame) {
            results.add(yuvFrame to Thread.currentThread())
        }

        override fun onError(reason: String) {
            results.add(reason to Thread.currentThread())
        }
    }

    @Test
    fun startOnlyAfterInitOrStopAndDisposeFreesTheRegistryOnce() {
        dispatcher.start()
        // A start before init is ignored.
        assertEquals(FrameDispatcher.State.UNINITIALIZED, dispatcher.state)
        dispatcher.init()
        dispatcher.init()
        // A second init adds no second track.
        assertEquals(1, mediaStream.videoTracks.size)
        dispatcher.start()
        dispatcher.stop()
        dispatcher.start()
        assertEquals(FrameDispatcher.State.STARTED, dispatcher.state)

        val source = MediaSourceRegistry.getSource("screen")
        // Built with the same id, this dispatcher uses the registered source and helper instead of
        // creating new ones.
        val sharing = SurfaceFrameDispatcher("screen", mediaStream, true, factory).apply { init() }
        dispatcher.dispose()
        // The dispatcher sharing the source and helper keeps them; the disposed track leaves the stream.
        assertSame(source, MediaSourceRegistry.getSource("screen"))
        assertSame(sharing.textureHelper, SurfaceTextureHelperRegistry.getHelper("screen"))
        assertEquals(1, mediaStream.videoTracks.size)
        sharing.dispose()
        assertNull(MediaSourceRegistry.getSource("screen"))
        assertNull(SurfaceTextureHelperRegistry.getHelper("screen"))
        // A second dispose leaves alone the entries of a new dispatcher with the same id.
        SurfaceFrameDispatcher("screen", mediaStream, true, factory).init()
        dispatcher.dispose()
        // A start after dispose is ignored as well.
        dispatcher.start()
        assertEquals(FrameDispatcher.State.DISPOSED, dispatcher.state)
        assertNotNull(MediaSourceRegistry.getSource("screen"))
        assertNotNull(SurfaceTextureHelperRegistry.getHelper("screen"))

        // A collected helper gives way to the next one.
        SurfaceTextureHelperRegistry.surfaceHelpers.forEach { it.clear() }
        // Clearing every reference simulates collection, and the dispatcher built here registers
        // its helper at construction, without init.
        assertSame(SurfaceFrameDispatcher("screen", mediaStream, true, factory).textureHelper, SurfaceTextureHelperRegistry.getHelper("screen"))
    }

    @Test
    fun dispatchedFramesReachTheTrackOnlyWhileStartedAndTheQualityAdaptsTheSource() {
        // A 4x2 NV21 frame needs 12 bytes: 8 luma bytes plus 4 interleaved chroma bytes for the
        // single 2x1 chroma row.
        val nv21 = ByteArray(12) { it.toByte() }
        val frame = YuvFrame(nv21, ImageFormat.NV21, 4, 2, 0, 7L, null)
        val received = LinkedBlockingQueue<VideoFrame>()
        dispatcher.init()
        // Only NV21-backed frames are collected, so frames of other buffer types on the track do
        // not count.
        mediaStream.videoTracks.single().addSink { if (it.buffer is NV21Buffer) received.add(it) }

        // This frame is dispatched before start, so it must not arrive.
        dispatcher.dispatch(frame)
        dispatcher.start()
        dispatcher.dispatch(frame)
        val delivered = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals(7L, delivered.timestampNs)
        // The bytes survive conversion to I420 and back to NV21 unchanged.
        assertArrayEquals(nv21, delivered.buffer.toI420().toNV21ByteArray(0))
        // No second frame comes, which confirms that the dispatch before start was dropped rather
        // than held.
        assertNull(received.poll(100, TimeUnit.MILLISECONDS))

        dispatcher.frameQuality = FrameQuality(320, 240, 15)
        // Setting the quality makes the shared source adapt its output to 320x240 at 15 fps.
        assertEquals(listOf(320, 240, 15), (MediaSourceRegistry.getSource("screen") as VideoSource).outputFormat)
        dispatcher.dispose()
    }

    @Test
    fun captureFrameGivesOneNextFrameOnTheMainThread() {
        // The texture size is set before init, so the captured frame is 8x6.
        dispatcher.textureHelper.setTextureSize(8, 6)
        dispatcher.init()
        dispatcher.start()
        val listener = RecordingListener()

        dispatcher.captureFrame(listener)
        idleMainUntil { listener.results.isNotEmpty() }
        // The pause and the second idle make sure no further frame follows, so the capture gives
        // exactly one frame.
        Thread.sleep(100)
        idleMainUntil { true }
        val (frame, thread) = listener.results.single()
        assertEquals(Looper.getMainLooper().thread, thread)
        frame as YuvFrame
        // An 8x6 NV21 frame holds 48 luma and 24 chroma bytes, 72 in all.
        assertEquals(listOf(8, 6, ImageFormat.NV21, 72), listOf(frame.frameWidth, frame.frameHeight, frame.format, frame.yuvData.size))
        dispatcher.dispose()
    }

    @Test
    fun aFrameThatCannotBeConvertedReportsAnError() {
        val sink = FrameCaptureSink()
        val listener = RecordingListener()
        val buffer = object : VideoFrame.Buffer {
            override val width = 2
            override val height = 2
            override fun toI420() = throw IllegalStateException("no pixels")
            override fun retain() = Unit
            override fun release() = Unit
        }

        // The request is registered before the frame arrives; toI420 then throws, and its message
        // is reported through onError.
        sink.requestFrameCapture(listener)
        sink.onFrame(VideoFrame(buffer, 0, 0))
        idleMainUntil { listener.results.isNotEmpty() }
        assertEquals("no pixels", listener.results.single().first)
    }
}
