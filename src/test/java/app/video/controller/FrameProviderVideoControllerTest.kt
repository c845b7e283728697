/*
 * Checks under Robolectric that a FrameProviderVideoController built on a camera capture provider
 * and a surface frame dispatcher moves both through their states and puts frames on the stream's
 * video track. setUp gives each test a freshly constructed PrivatorCoreAV, a fake front camera
 * with the single size 320x240, and a new factory, stream, provider, dispatcher and controller.
 * startAndAwaitFrame runs init, then start, then blocks until one frame arrives. Tests that leave
 * the pipeline running call onDispose at the end.
 */
package app.video.controller

import android.hardware.camera2.CameraMetadata
import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import app.capture.camera.provider.CameraCaptureProvider
import app.capture.dispatch.SurfaceFrameDispatcher
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.init
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.start
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoFrame
import support.addCamera

@RunWith(RobolectricTestRunner::class)
class FrameProviderVideoControllerTest {

    private lateinit var stream: Stream
    private lateinit var provider: CameraCaptureProvider
    private lateinit var dispatcher: SurfaceFrameDispatcher
    private lateinit var controller: FrameProviderVideoController

    @Before
    fun setUp() {
        PrivatorCoreAV(RuntimeEnvironment.getApplication())
        // This is the only camera id, and 320x240 is its only output size, which the first test
        // asks for.
        addCamera("0", CameraMetadata.LENS_FACING_FRONT, Size(320, 240))
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        stream = Stream(factory.createLocalMediaStream("local"))
        provider = CameraCaptureProvider(Robolectric.buildActivity(AppCompatActivity::class.java).get())
        // The dispatcher gets the same media stream whose video track the tests watch for frames.
        dispatcher = SurfaceFrameDispatcher("controller", stream.mediaStream, false, factory)
        controller = FrameProviderVideoController(provider, dispatcher, stream)
    }

    /** Inits and starts the controller, and waits for the first frame on the stream. */
    private fun startAndAwaitFrame(): VideoFrame {
        controller.init()
        controller.start()
        val frames = LinkedBlockingQueue<VideoFrame>()
        // The sink is added after start. single() fails the test unless init left exactly one
        // video track on the stream.
        stream.mediaStream.videoTracks.single().addSink { frames.add(it) }
        // poll gives null after five seconds with no frame, and the !! turns that into a
        // NullPointerException that fails the test.
        return frames.poll(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun initAndStartBringFramesOfTheChosenQualityToTheStream() {
        // This is set before startAndAwaitFrame so that the provider starts at this quality.
        // 320x240 is the fake camera's only size, and the frame below is checked against it.
        provider.frameQuality = FrameQuality(320, 240, 15)
        val frame = startAndAwaitFrame()
        assertEquals(listOf(320, 240), listOf(frame.buffer.width, frame.buffer.height))
        assertEquals(FrameProvider.State.STARTED, provider.state)
        assertEquals(FrameDispatcher.State.STARTED, dispatcher.state)
        controller.onDispose()
    }

    @Test
    fun videoOffChosenBeforeInitHoldsAfterIt() {
        // This is set before init, and the test checks that init keeps the choice and leaves the
        // stream's track disabled.
        controller.videoEnabled = false
        controller.init()
        assertFalse(stream.mediaStream.videoTracks.single().enabled())
        assertFalse(controller.videoEnabled)
        controller.onDispose()
    }

    @Test
    fun cameraEventsFailOrStopTheProviderAndTheControllerFollows() {
        startAndAwaitFrame()

        // The handler is called through the provider, as the camera would call it. A disconnect
        // only stops the provider and the dispatcher, while the error below disposes them.
        provider.cameraEventsHandler!!.onCameraDisconnected()
        assertEquals(FrameProvider.State.STOPPED, provider.state)
        assertEquals(FrameDispatcher.State.STOPPED, dispatcher.state)

        provider.cameraEventsHandler!!.onCameraError("Camera lost")
        // The failure tears the controller down, which disposes the provider and the dispatcher.
        assertEquals(FrameProvider.State.DISPOSED, provider.state)
        assertEquals(FrameDispatcher.State.DISPOSED, dispatcher.state)
    }
}
