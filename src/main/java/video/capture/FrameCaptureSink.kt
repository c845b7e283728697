package video.capture

import android.os.HandlerThread
import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/** Fetches an Yuv image from a VideoFrame */
class FrameCaptureSink : VideoSink {

    /**
     * The core instance must already exist when the sink is built, otherwise construction throws.
     */
    private val privatorCore: PrivatorCoreAV = PrivatorCoreAV.instance!!
    private val frameRequested = AtomicBoolean()

    /** The callback to notify with the result  */
    private var captureListener: CaptureFrameListener? = null


    /** The handler of the thread that will convert the frame  */
    private val handler by lazy {
        // Conversion runs on a dedicated thread, started lazily on the first capture, away from
        // the frame delivery thread.
        val handlerThread = HandlerThread("VideoSnapShotterSinkThread")
        handlerThread.start()
        WeakHandler(handlerThread.looper)
    }

    /**
     * Requests a frame capture
     *
     * @param onCaptureFrame the listener on success/error
     */
    fun requestFrameCapture(onCaptureFrame: CaptureFrameListener) {
        privatorCore.logger?.verbose(16, message = "Request frame capture")
        // One-shot request: only the next frame reaching onFrame is captured.
        frameRequested.set(true)
        // A later request replaces the listener, and the notify tasks read it when they run, so a
        // pending result goes to the newest listener.
        captureListener = onCaptureFrame
    }

    override fun onFrame(frame: VideoFrame) {
        // getAndSet consumes the request atomically, so at most one frame is captured per request
        // even with concurrent frames.
        if (!frameRequested.getAndSet(false)) return
        privatorCore.logger?.verbose(16, message = "Capturing frame...")
        // The frame will be disposed after onFrame(VideoFrame frame),
        // so in order to process it on a different thread we retain it.
        frame.retain()
        handler.post(FrameConversionTask(this, frame))
    }

    /** Task that will convert the frame and notify the callback  */
    private class FrameConversionTask(private val sink: FrameCaptureSink, private val frame: VideoFrame) : Runnable {

        /** On a different thread convert the frame  */
        override fun run() {
            try {
                sink.privatorCore.logger?.debug(16, message = "Converting frame from bytebuffer to yuv image")
                val yuvFrame = frame.toYuvFrame()
                sink.privatorCore.logger?.debug(16, message = "Frame converted to yuv image")
                // Post the result to the main thread
                // Listener callbacks are always delivered on the core main thread.
                sink.privatorCore.mainThread.post(SuccessNotifyTask(yuvFrame, this))
            } catch (t: Throwable) {
                sink.privatorCore.logger?.error(16, message = "Converting frame from bytebuffer to yuv image failed with reason=${t.message}")
                sink.privatorCore.mainThread.post(ErrorNotifyTask(t, this))
            }
            // release the frame
            frame.release()
        }

        /** Task that converted the frame successfully  */
        private class SuccessNotifyTask(private val yuvFrame: YuvFrame, private val task: FrameConversionTask) : Runnable {

            /** On main thread notify the callback with the result  */
            override fun run() {
                task.sink.captureListener?.onSuccess(yuvFrame)
            }

        }

        /** Task that converted the frame with an error  */
        private class ErrorNotifyTask(private val error: Throwable, private val task: FrameConversionTask) : Runnable {

            /** On main thread notify the callback with the failure reason  */
            override fun run() {
                // Falls back to a fixed text when the throwable carries no message.
                task.sink.captureListener?.onError(error.message ?: "Error while converting to Yuv format.")
            }

        }

    }

}
