/*
 * Exercises the camera provider on Robolectric's simulated cameras. The tests cover how cameras
 * become front and back feeders under camera2 or the legacy API, how a desired quality is matched,
 * how feeder changes are reported on the core executor, and how camera events fail the provider.
 * Each test registers its cameras before reading feeders or qualities.
 */
package app.capture.camera.provider

import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import app.capture.dispatch.SurfaceFrameDispatcher
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameProviderObserver
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.camera.CameraFeederChangeListener
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.privator.core_av.capturer.video.provider.init
import com.privator.core_av.capturer.video.provider.start
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.webrtc.PeerConnectionFactory
import support.addCamera

@RunWith(RobolectricTestRunner::class)
class CameraCaptureProviderTest {

    private lateinit var coreAV: PrivatorCoreAV
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get()

    @Before
    fun setUp() {
        // A fresh core instance per test replaces the static one, so the executor used below
        // belongs to this test.
        coreAV = PrivatorCoreAV(RuntimeEnvironment.getApplication())
    }

    private fun addFrontAndBackCameras() {
        // Front camera "0" gets three sizes, two of them 16:9, and back camera "1" gets one; the
        // quality test depends on these.
        addCamera("0", CameraMetadata.LENS_FACING_FRONT, Size(1920, 1080), Size(640, 360), Size(320, 240))
        addCamera("1", CameraMetadata.LENS_FACING_BACK, Size(1280, 720))
    }

    @Test
    fun camera2CamerasBecomeFeedersAndTheFrontOneIsPicked() {
        addFrontAndBackCameras()
        val provider = CameraCaptureProvider(activity)

        provider.getCapturer()!!
        // Each size becomes a FrameQuality at 30 fps, kept in the order the sizes were given.
        val frontFormats = listOf(FrameQuality(1920, 1080, 30), FrameQuality(640, 360, 30), FrameQuality(320, 240, 30))
        assertEquals(listOf(CameraVideoFeeder.FRONT_CAMERA("0", frontFormats)), provider.getFrontCameraFeeders())
        assertEquals(listOf(CameraVideoFeeder.BACK_CAMERA("1", listOf(FrameQuality(1280, 720, 30)))), provider.getBackCameraFeeders())
        // With both facings present, the front camera is the current one.
        assertEquals("0", provider.currentCameraFeeder.device)
    }

    @Test
    fun camera1IsUsedWhenACameraHasOnlyLegacySupportAndTheOtherFacingStandsIn() {
        // Camera2 reports only legacy support for "0", so the legacy camera API is used, and there
        // that index faces back.
        shadowOf(addCamera("0", CameraMetadata.LENS_FACING_FRONT, Size(640, 480)))
                .set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val provider = CameraCaptureProvider(activity)

        provider.getCapturer()!!
        // The legacy facing wins, leaving no front feeder, and the formats are the legacy
        // camera's: smallest first and including 320x240, not the single camera2 size.
        assertEquals(emptyList<CameraVideoFeeder>(), provider.getFrontCameraFeeders())
        val feeder = provider.currentCameraFeeder as CameraVideoFeeder.BACK_CAMERA
        assertEquals("0", feeder.device)
        assertEquals(listOf(FrameQuality(320, 240, 30), FrameQuality(640, 480, 30)), feeder.supportedFormats)
    }

    @Test
    fun nearestQualityIsExactThenSameAspectNotLargerThenTheDefaultWithFpsClamped() {
        val provider = CameraCaptureProvider(activity)
        // With no camera yet there is nothing to match, so CapturerException is thrown.
        assertThrows(CapturerException::class.java) { provider.getNearestCaptureQualitySupported(FrameQuality()) }
        addFrontAndBackCameras()

        // An exact size keeps the asked rate of 15.
        assertEquals(FrameQuality(320, 240, 15), provider.getNearestCaptureQualitySupported(FrameQuality(320, 240, 15)))
        // 1280x720 is not a front size, so the front 16:9 size not above it, 640x360, is chosen
        // even though the back camera has 1280x720, and 60 fps is clamped to 30.
        assertEquals(FrameQuality(640, 360, 30), provider.getNearestCaptureQualitySupported(FrameQuality(1280, 720, 60)))
        // 500x500 has neither an exact nor a same-aspect match, so 640x480 at 15 fps is returned.
        assertEquals(FrameQuality(640, 480, 15), provider.getNearestCaptureQualitySupported(FrameQuality(500, 500, 30)))
        // A negative rate is clamped up to 0.
        assertEquals(FrameQuality(320, 240, 0), provider.getNearestCaptureQualitySupported(FrameQuality(320, 240, -1)))
    }

    @Test
    fun aSwitchReportsOnTheCoreExecutorAndReappliesTheCaptureFormat() {
        addFrontAndBackCameras()
        val provider = CameraCaptureProvider(activity)
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val dispatcher = SurfaceFrameDispatcher("switch", factory.createLocalMediaStream("local"), false, factory)
        provider.init(dispatcher)
        provider.start()
        // The quality is changed after start, so the 1280 texture width checked below must come
        // from the switch reapplying the capture format.
        provider.frameQuality = FrameQuality(1280, 720, 30)
        val results = LinkedBlockingQueue<Triple<String, Boolean, Thread>>()
        val listener = object : CameraFeederChangeListener {
            override fun onFeederChanged(feeder: CameraVideoFeeder, success: Boolean) {
                results.add(Triple(feeder.device, success, Thread.currentThread()))
            }
        }
        // The thread is fetched from the single-thread executor so that the callback thread can be
        // compared with it.
        val executorThread = coreAV.executor.submit<Thread> { Thread.currentThread() }.get()

        provider.switchVideoFeeder(listener)
        assertEquals(Triple("1", true, executorThread), results.poll(5, TimeUnit.SECONDS))
        assertEquals(CameraVideoFeeder.BACK_CAMERA("1", listOf(FrameQuality(1280, 720, 30))), provider.currentCameraFeeder)
        assertEquals(1280, dispatcher.textureHelper.textureWidth)

        // Asking for the current feeder reports nothing, and an unknown device reports a failure.
        provider.setVideoFeeder(provider.currentCameraFeeder, listener)
        provider.setVideoFeeder(CameraVideoFeeder.FRONT_CAMERA("9", emptyList()), listener)
        // The first queued report is the "9" failure, which shows that the same-feeder call just
        // before it queued nothing.
        assertEquals(Triple("9", false, executorThread), results.poll(5, TimeUnit.SECONDS))
        assertEquals("1", provider.currentCameraFeeder.device)
    }

    @Test
    fun switchingWithNoFeederOnTheOtherSideDoesNothing() {
        addCamera("0", CameraMetadata.LENS_FACING_FRONT, Size(640, 480))
        val provider = CameraCaptureProvider(activity)
        provider.getCapturer()
        val results = mutableListOf<Boolean>()

        provider.switchVideoFeeder(object : CameraFeederChangeListener {
            override fun onFeederChanged(feeder: CameraVideoFeeder, success: Boolean) {
                results.add(success)
            }
        })
        // An empty task waits for everything queued earlier on the single-thread executor, so any
        // report would already be in the list.
        coreAV.executor.submit {}.get()
        assertEquals(emptyList<Boolean>(), results)
        assertEquals("0", provider.currentCameraFeeder.device)
    }

    @Test
    fun freezeAndErrorFailTheProviderWithAFallbackMessage() {
        // Each event gets a fresh provider, because fail ignores a provider that has already
        // failed.
        val messages = listOf<(CameraCaptureProvider) -> Unit>(
                { it.cameraEventsHandler!!.onCameraFreezed(null) },
                { it.cameraEventsHandler!!.onCameraError(null) }
        ).map { event ->
            val provider = CameraCaptureProvider(activity)
            var message: String? = null
            provider.observers.add(object : FrameProviderObserver {
                override fun onStart(provider: FrameProvider) = Unit
                override fun onStop(provider: FrameProvider) = Unit
                override fun onDispose(provider: FrameProvider) = Unit
                override fun onFailure(provider: FrameProvider, error: FrameProvider.Exception) {
                    message = error.message
                }
            })
            // The events carry a null message, so the provider reports its own text, and fail acts
            // even though the provider was never initialized.
            event(provider)
            assertEquals(FrameProvider.State.FAILED, provider.state)
            message
        }
        assertEquals(listOf("Camera freeze.", "Camera failure."), messages)
    }
}
