package app.capture.camera.provider

import app.core.av.capturer.video.provider.base.BaseCameraProvider
import core.av.base.utils.executor.ExecutorHelper
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.camera.CameraFeederChangeListener
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.privator.core_av.capturer.video.provider.fail
import com.privator.core_av.capturer.video.provider.stop
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer

/**
 * Default implementation of camera capture
 *
 * @property cameraEventsHandler camera events handler can be used to hook additional camera events
 *
 * Camera provider constructor
 *
 * @param context an app compat activity
 * @param capturer an optional [CameraVideoCapturer]
 */
internal class CameraCaptureProvider constructor(context: AppCompatActivity, capturer: CameraVideoCapturer? = null) : BaseCameraProvider<CameraVideoCapturer>(context, capturer), CameraFrameProvider {

    /**
     * Camera events handler
     */
    var cameraEventsHandler: CameraVideoCapturer.CameraEventsHandler? = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraOpening(cameraName: String?) = Unit
        // A freeze is reported as a failure, with a fallback message when no description is given.
        override fun onCameraFreezed(errorDescription: String?) = fail(FrameProvider.Exception(errorDescription
                ?: "Camera freeze."))

        override fun onCameraClosed() = Unit
        override fun onCameraError(error: String?) = fail(FrameProvider.Exception(error
                ?: "Camera failure."))

        override fun onFirstFrameAvailable() = Unit
        // A disconnect stops the provider instead of failing it.
        override fun onCameraDisconnected() = stop()
    }

    /**
     * A list of available front feeders
     */
    private val frontFeeders = mutableListOf<CameraVideoFeeder>()
    /**
     * A list of available back feeders
     */
    private val backFeeders = mutableListOf<CameraVideoFeeder>()

    /**
     * Current camera feeder
     */
    override var currentCameraFeeder: CameraVideoFeeder = CameraVideoFeeder.FRONT_CAMERA("0", listOf(defaultQuality()))

    /**
     * The core AV instance
     */
    private val coreAV: PrivatorCoreAV
        get() = PrivatorCoreAV.instance!!

    /**
     * Creates a [CameraVideoCapturer]
     *
     * @return a [CameraVideoCapturer]
     */
    override fun createCapturer(context: AppCompatActivity): CameraVideoCapturer? = createCapturer(if (Camera2Enumerator.isSupported(context.applicationContext)) Camera2Enumerator(context.applicationContext) else Camera1Enumerator(false))

    /**
     * Get the front camera feeders
     *
     * @return a list of [CameraVideoFeeder]
     */
    override fun getFrontCameraFeeders() = frontFeeders

    /**
     * Get the back camera feeders
     *
     * @return a list of [CameraVideoFeeder]
     */
    override fun getBackCameraFeeders() = backFeeders

    /**
     * Set input channel to VideoCapturer object
     *
     * @param feederCamera   [CameraVideoFeeder]
     * @param cameraFeederChangeListener              switch can result in succes or error if the camera frame provider fail to switch camera
     */
    override fun setVideoFeeder(feederCamera: CameraVideoFeeder, cameraFeederChangeListener: CameraFeederChangeListener?): CameraFrameProvider {
        // Asking for the current feeder returns without switching, and the listener is not called.
        if (currentCameraFeeder == feederCamera) return this
        // With no capturer nothing happens and the listener is not called.
        getCapturer()?.switchCamera(CameraSwitchCallback(cameraFeederChangeListener, feederCamera), feederCamera.device)
        return this
    }

    /**
     * Switch the input channel to VideoCapturer object
     *
     * @param cameraFeederChangeListener              switch can result in succes or error if the camera frame provider fail to switch camera
     */
    override fun switchVideoFeeder(cameraFeederChangeListener: CameraFeederChangeListener?): CameraFrameProvider {
        // Front goes to the first back feeder and anything else to the first front feeder. With no
        // feeder on the other side this does nothing and the listener is never called.
        val feeder = (if (currentCameraFeeder is CameraVideoFeeder.FRONT_CAMERA) backFeeders.firstOrNull() else frontFeeders.firstOrNull()) ?: return this
        setVideoFeeder(feeder, cameraFeederChangeListener)
        return this
    }

    /**
     * on dispose provider
     */
    override fun onDispose() {
        // Cleared before the base dispose, so a capturer created afterwards receives no events
        // handler.
        cameraEventsHandler = null
        super.onDispose()
    }

    /**
     * Get the neared supported quality
     *
     * @param desiredFrameQuality desired quality
     * @return [FrameQuality]
     */
    override fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality {
        // This throws before any lookup when there is no capturer.
        getCapturer() ?: throw CapturerException("Capturer not yet started!")
        // Lookup order is the same width and height, then the first format in list order that has
        // the same aspect ratio and is not larger in both dimensions, then 640x480@15. For a
        // 1280x720 request with formats [1920x1080, 640x360], the result is 640x360.
        val captureQuality = findExactQuality(desiredFrameQuality)
                ?: findNearestQuality(desiredFrameQuality)
                ?: defaultQuality()
        // The requested fps is clamped to 0..format fps, so 30 on a 15 fps format gives 15 and -1
        // gives 0.
        return FrameQuality(captureQuality.width, captureQuality.height, desiredFrameQuality.fps.coerceIn(0, captureQuality.fps))
    }

    /**
     * find exact quality supported
     *
     * @param frameQuality desired quality
     * @return [FrameQuality]
     */
    private fun findExactQuality(frameQuality: FrameQuality) = currentCameraFeeder.supportedFormats.find { it.width == frameQuality.width && it.height == frameQuality.height }

    /**
     * find nearest quality supported
     *
     * @param frameQuality desired quality
     * @return [FrameQuality]
     */
    private fun findNearestQuality(frameQuality: FrameQuality) = currentCameraFeeder.supportedFormats.find { !(it.width > frameQuality.width && it.height > frameQuality.height) && it.width.toFloat() / it.height == frameQuality.width.toFloat() / frameQuality.height }

    /**
     * Default frame quality
     *
     * @return default quality
     */
    private fun defaultQuality() = FrameQuality(640, 480, 15)

    /**
     * Apply the capture format
     */
    private fun applyCaptureFormat() {
        coreAV.logger?.info(16, message = "New capturing format")
        coreAV.logger?.debug(16, message = "New capturing format $frameQuality")
        // Does nothing when there is no capturer.
        getCapturer()?.changeCaptureFormat(frameQuality.width, frameQuality.height, frameQuality.fps)
    }

    /**
     * Create a capturer
     *
     * @param cameraEnumerator [CameraEnumerator]
     * @return a capturer
     */
    private fun createCapturer(cameraEnumerator: CameraEnumerator): CameraVideoCapturer? {
        // Fill in the feeders
        populateFeeders(cameraEnumerator)
        // Pick a feeder relying on the current video feeder
        val feeder = pickFeeder(currentCameraFeeder) ?: return null
        // Save the selected feeder
        currentCameraFeeder = feeder
        // Create and return the capturer
        return cameraEnumerator.createCapturer(currentCameraFeeder.device, cameraEventsHandler)
    }

    /**
     * Pick the feeder
     *
     * @param desired [CameraVideoFeeder]
     * @return [CameraVideoFeeder] or null if no feeders are available
     */
    private fun pickFeeder(desired: CameraVideoFeeder): CameraVideoFeeder? {
        // At least one list is non-empty past this guard, so the first() fallbacks below cannot
        // throw.
        if (frontFeeders.isEmpty() && backFeeders.isEmpty()) return null
        return if (desired is CameraVideoFeeder.FRONT_CAMERA) {
            // The same facing is preferred, and the other facing is used when none exists.
            frontFeeders.firstOrNull() ?: backFeeders.first()
        } else {
            backFeeders.firstOrNull() ?: frontFeeders.first()
        }
    }

    /**
     * Populate the feeders
     *
     * @param cameraEnumerator [CameraEnumerator]
     */
    private fun populateFeeders(cameraEnumerator: CameraEnumerator) {
        // WebRTC reports framerate in thousandths of a frame per second, so a max of 30000 becomes
        // 30 fps. Entries are appended here, never cleared.
        cameraEnumerator.deviceNames.forEach { deviceName ->
            // Here we get all the supported video formats
            val frameQualities = cameraEnumerator.getSupportedFormats(deviceName).map { captureFormat -> captureFormat.toFrameQuality() }
            // Both checks run, so a device reporting both facings lands in both lists, and a
            // device reporting neither is skipped.
            if (cameraEnumerator.isFrontFacing(deviceName)) frontFeeders.add(CameraVideoFeeder.FRONT_CAMERA(deviceName, frameQualities))
            if (cameraEnumerator.isBackFacing(deviceName)) backFeeders.add(CameraVideoFeeder.BACK_CAMERA(deviceName, frameQualities))
        }
    }

    /**
     * To frame quality
     *
     * @return [FrameQuality]
     */
    private fun CameraEnumerationAndroid.CaptureFormat.toFrameQuality() = FrameQuality(width, height, framerate.max / 1000)

    /**
     * The camera switch callback
     * @param listener [CameraFeederChangeListener]
     * @param feeder the feeder to be switched to
     */
    internal inner class CameraSwitchCallback(private val listener: CameraFeederChangeListener?, private val feeder: CameraVideoFeeder) : CameraVideoCapturer.CameraSwitchHandler {
        override fun onCameraSwitchError(desc: String?) {
            // A failed switch leaves currentCameraFeeder unchanged. The listener is called on the
            // core AV executor, not on the thread that delivered the callback.
            ExecutorHelper.execute(coreAV.executor) { listener?.onFeederChanged(feeder, false) }
        }

        override fun onCameraSwitchDone(front: Boolean) {
            // The feeder is recorded only once the switch succeeds, so after a failed switch
            // currentCameraFeeder still names the camera in use. The format is applied after this
            // update, on the newly active camera.
            currentCameraFeeder = feeder
            ExecutorHelper.execute(coreAV.executor) { listener?.onFeederChanged(feeder, true) }
            applyCaptureFormat()
        }
    }

}
