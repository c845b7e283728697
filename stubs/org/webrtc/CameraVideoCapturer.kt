// Stand-in for Android WebRTC's camera enumeration and capture (org.webrtc), whose served AAR
// holds only Android-native libraries. Cameras are listed through Android's own camera APIs; the
// camera itself is a device, so a capturer sizes the texture that it would write into and reports
// to its observer and events handler.
package org.webrtc

import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata

class CameraEnumerationAndroid {
    /** [framerate] is in thousandths of a frame per second. */
    class CaptureFormat(val width: Int, val height: Int, val framerate: FramerateRange) {
        class FramerateRange(val min: Int, val max: Int)
    }
}

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun isBackFacing(deviceName: String): Boolean
    fun getSupportedFormats(deviceName: String): List<CameraEnumerationAndroid.CaptureFormat>
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
            CameraCapturer(this, deviceName, eventsHandler)
}

/** Lists the cameras of android.hardware.Camera by index. Frames always go to the texture here. */
class Camera1Enumerator(captureToTexture: Boolean) : CameraEnumerator {

    override val deviceNames get() = Array(Camera.getNumberOfCameras()) { it.toString() }

    private fun facing(deviceName: String) = Camera.CameraInfo().also { Camera.getCameraInfo(deviceName.toInt(), it) }.facing

    override fun isFrontFacing(deviceName: String) = facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT

    override fun isBackFacing(deviceName: String) = facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK

    override fun getSupportedFormats(deviceName: String): List<CameraEnumerationAndroid.CaptureFormat> {
        val camera = Camera.open(deviceName.toInt())
        try {
            val parameters = camera.parameters
            val fps = parameters.supportedPreviewFpsRange.maxBy { it[1] }
            return parameters.supportedPreviewSizes.map {
                CameraEnumerationAndroid.CaptureFormat(it.width, it.height, CameraEnumerationAndroid.CaptureFormat.FramerateRange(fps[0], fps[1]))
            }
        } finally {
            camera.release()
        }
    }
}

/** Lists the cameras of CameraManager by id. */
class Camera2Enumerator(context: Context) : CameraEnumerator {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    override val deviceNames: Array<String> get() = cameraManager.cameraIdList

    private fun facing(deviceName: String) = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING)

    override fun isFrontFacing(deviceName: String) = facing(deviceName) == CameraMetadata.LENS_FACING_FRONT

    override fun isBackFacing(deviceName: String) = facing(deviceName) == CameraMetadata.LENS_FACING_BACK

    override fun getSupportedFormats(deviceName: String): List<CameraEnumerationAndroid.CaptureFormat> {
        val characteristics = cameraManager.getCameraCharacteristics(deviceName)
        val fps = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)!!.maxBy { it.upper }
        // Camera2 gives frames per second, which WebRTC keeps in thousandths.
        val range = CameraEnumerationAndroid.CaptureFormat.FramerateRange(fps.lower * 1000, fps.upper * 1000)
        return characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                .getOutputSizes(android.graphics.SurfaceTexture::class.java)
                .map { CameraEnumerationAndroid.CaptureFormat(it.width, it.height, range) }
    }

    companion object {
        /** Camera2 is used unless a camera has only legacy hardware support. */
        fun isSupported(context: Context): Boolean {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            return cameraManager.cameraIdList.none {
                cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            }
        }
    }
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {

    interface CameraEventsHandler {
        fun onCameraError(error: String?)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String?)
        fun onCameraOpening(cameraName: String?)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(front: Boolean)
        fun onCameraSwitchError(desc: String?)
    }

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?, cameraName: String)
}

private class CameraCapturer(
    private val enumerator: CameraEnumerator,
    private var deviceName: String,
    private val eventsHandler: CameraVideoCapturer.CameraEventsHandler?
) : CameraVideoCapturer {

    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var capturerObserver: CapturerObserver? = null

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper
        this.capturerObserver = capturerObserver
    }

    /**
     * No camera is opened and no frames are sent. Opening, start and first frame are reported at
     * once on the calling thread, always as a success, whereas WebRTC opens the device
     * asynchronously and reports from its camera thread.
     */
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        eventsHandler?.onCameraOpening(deviceName)
        surfaceTextureHelper!!.setTextureSize(width, height)
        capturerObserver!!.onCapturerStarted(true)
        eventsHandler?.onFirstFrameAvailable()
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) = startCapture(width, height, framerate)

    override fun stopCapture() {
        capturerObserver?.onCapturerStopped()
        eventsHandler?.onCameraClosed()
    }

    /**
     * The switch only changes the device name and reports done at once, even when no capture is
     * running. WebRTC closes and reopens the camera on its camera thread before it reports.
     */
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?, cameraName: String) {
        if (cameraName !in enumerator.deviceNames) {
            switchEventsHandler?.onCameraSwitchError("Attempted to switch to unknown camera device $cameraName")
            return
        }
        deviceName = cameraName
        switchEventsHandler?.onCameraSwitchDone(enumerator.isFrontFacing(cameraName))
    }

    override fun dispose() {
        surfaceTextureHelper = null
        capturerObserver = null
    }
}
