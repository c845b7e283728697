/*
 * Walks through a whole use of the library under Robolectric, printing what it sees instead of
 * asserting. It builds a themed activity, PrivatorCoreAV, a WebRTC factory and a local stream, and
 * gives the camera service a front and a back camera. A camera capture provider and a surface
 * frame dispatcher are then joined in a FrameProviderVideoController. After choosing the nearest
 * supported quality and starting, it takes one frame snapshot, switches camera, toggles video and
 * adds a microphone track. Finally it stops and disposes everything.
 */
package example

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.util.Range
import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import app.audio.webrtc.WebRtcAudioDispatcher
import app.capture.camera.provider.CameraCaptureProvider
import app.capture.dispatch.SurfaceFrameDispatcher
import app.video.controller.FrameProviderVideoController
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.dispose
import com.privator.core_av.capturer.video.init
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.camera.CameraFeederChangeListener
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.privator.core_av.capturer.video.start
import com.privator.core_av.capturer.video.stop
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.webrtc.PeerConnectionFactory

/** What an app does with the library: a camera and a microphone on a local stream. Run under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // The AppCompat theme is set before setup() runs the activity lifecycle, because
        // AppCompatActivity refuses to start without one.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
                .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()
        PrivatorCoreAV(activity.applicationContext)
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val stream = Stream(factory.createLocalMediaStream("local"))

        // Robolectric's camera service gets a front and a back camera.
        val cameraManager = activity.getSystemService(CameraManager::class.java)
        // The list index becomes the camera id, so the front camera is "0" and the back camera
        // "1". Both offer 1280x720 and 640x360 at 15..30 fps.
        listOf(CameraMetadata.LENS_FACING_FRONT, CameraMetadata.LENS_FACING_BACK).forEachIndexed { id, facing ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).addOutputSize(Size(640, 360)).build())
            shadowOf(cameraManager).addCamera("$id", characteristics)
        }

        val provider = CameraCaptureProvider(activity)
        val dispatcher = SurfaceFrameDispatcher("camera", stream.mediaStream, false, factory)
        val controller = FrameProviderVideoController(provider, dispatcher, stream)
        // 960x540 at 30 fps is not among the sizes above, so the provider has to choose the
        // nearest one it supports.
        val quality = provider.getNearestCaptureQualitySupported(FrameQuality(960, 540, 30))
        println("nearest quality to 960x540@30: $quality")
        // The same quality goes to both the provider and the dispatcher, and both are set before
        // init.
        provider.frameQuality = quality
        dispatcher.frameQuality = quality
        controller.init()
        controller.start()

        // This stays null until one of the callbacks writes a message, and the wait loop below
        // polls it.
        var snapshot: Any? = null
        dispatcher.captureFrame(object : CaptureFrameListener {
            override fun onSuccess(yuvFrame: YuvFrame) {
                snapshot = "${yuvFrame.frameWidth}x${yuvFrame.frameHeight}, NV21: ${yuvFrame.format == ImageFormat.NV21}, ${yuvFrame.yuvData.size} bytes"
            }

            override fun onError(reason: String) {
                snapshot = "error: $reason"
            }
        })
        // The snapshot comes back on the main thread.
        repeat(500) { if (snapshot == null) shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS).also { Thread.sleep(10) } }
        // The loop gives up after 500 rounds of about 10 ms, so this prints null if no callback
        // came within roughly five seconds.
        println("snapshot: $snapshot")

        // The latch blocks until the switch listener reports, whether the switch succeeded or not.
        val switched = CountDownLatch(1)
        provider.switchVideoFeeder(object : CameraFeederChangeListener {
            override fun onFeederChanged(feeder: CameraVideoFeeder, success: Boolean) {
                println("switched to $feeder: $success")
                switched.countDown()
            }
        })
        // The result of await is ignored, so the example goes on after five seconds even if no
        // report came.
        switched.await(5, TimeUnit.SECONDS)

        // Each change is read back through the enabled flag of the stream's single video track.
        controller.videoEnabled = false
        println("video off, track enabled: ${stream.mediaStream.videoTracks.single().enabled()}")
        controller.videoEnabled = true
        println("video on, track enabled: ${stream.mediaStream.videoTracks.single().enabled()}")

        // The audio dispatcher shares the stream with the video, and the print lists that stream's
        // audio track ids after init.
        val audioDispatcher = WebRtcAudioDispatcher("microphone", stream.mediaStream, factory)
        audioDispatcher.init()
        println("audio tracks: ${stream.mediaStream.audioTracks.map { it.id() }}")

        // Capture is stopped before disposing, and then the three end states are printed.
        controller.stop()
        controller.dispose()
        audioDispatcher.dispose()
        println("provider ${provider.state}, dispatcher ${dispatcher.state}, audio ${audioDispatcher.state}")
    }
}
