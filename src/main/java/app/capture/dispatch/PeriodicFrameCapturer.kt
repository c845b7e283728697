package app.capture.dispatch

import android.os.Handler
import android.os.SystemClock
import video.capture.FrameSource
import com.privator.android_common.cached
import com.privator.android_common.getValue
import com.privator.android_common.setValue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

class PeriodicFrameCapturer(
    private var localVideoTrackObserver: CapturerObserver?,
    private val handler: Handler
) : CapturerObserver {

    /** cached executor running the capture ticks */
    private var exec: ScheduledExecutorService? by cached { Executors.newSingleThreadScheduledExecutor() }

    /** the scheduled future task to periodically capture a frame */
    private var scheduledTask: ScheduledFuture<*>? = null

    override fun onCapturerStarted(success: Boolean) = localVideoTrackObserver?.onCapturerStarted(success) ?: Unit

    /**
     * A stop from the capturer is not forwarded to the observer.
     */
    override fun onCapturerStopped() = Unit

    override fun onFrameCaptured(frame: VideoFrame) = localVideoTrackObserver?.onFrameCaptured(frame) ?: Unit

    /** Pause frame capture if possible */
    fun pause() = setCapturing(capture = false)

    /** Resume frame capture if possible */
    fun resume() = setCapturing(capture = true)

    /** stop frame capture, nullify observer and shut down the executor */
    fun dispose() {
        // The observer is cleared first, so ticks still in flight deliver frames to nobody.
        localVideoTrackObserver = null
        setCapturing(capture = false)
        exec?.shutdown()
        exec = null
    }

    /**
     * Set capturing if possible
     *
     * @param capture true to capture, false to stop from capturing
     */
    private fun setCapturing(capture: Boolean) {
        when (capture) {
            true -> {
                // Already capturing: a second schedule would run beside the first.
                if (scheduledTask != null) return
                // The zero initial delay captures the first frame immediately, then once every
                // period.
                scheduledTask = exec!!.scheduleAtFixedRate(createFrameTask(), 0, CAPTURE_PERIOD_MS, TimeUnit.MILLISECONDS)
            }
            else -> cancelScheduled()
        }
    }

    private fun createFrameTask(): Runnable {
        return FrameTickRunnable()
    }

    private fun cancelScheduled() {
        // This also covers the case of no task ever being scheduled. Cancelling with true
        // interrupts a tick that is running.
        runCatching { scheduledTask!!.cancel(true) }
        scheduledTask = null
    }

    /**
     * Only touched from the capture runnable, so the source is created and used on the handler
     * thread.
     */
    private val frameSource: FrameSource by lazy { FrameSource().withHandler(handler) }

    private inner class FrameTickRunnable : Runnable {

        /**
         * Runs on the executor thread. The capture itself is posted, so all frame work stays on
         * the handler thread.
         */
        override fun run() {
            //if handler is not running skip this tick
            if (handler.looper.thread.isAlive.not()) return
            //post the frame capture runnable to be handled
            handler.post(FrameCaptureRunnable())
        }

        private inner class FrameCaptureRunnable : Runnable {
            override fun run() {
                //if handler is not running skip this capture
                if (handler.looper.thread.isAlive.not()) return
                // Milliseconds since boot, converted to nanoseconds: 1500 ms becomes 1,500,000,000
                // ns.
                val now = SystemClock.elapsedRealtime()
                //capture a frame stamped with the current time
                frameSource.captureFrame(TimeUnit.MILLISECONDS.toNanos(now), true)
                    .apply { retain() }
                    .run {
                        //on frame capture notify the observer
                        onFrameCaptured(this)
                        // This pairs with retain above, so the block leaves the frame's reference
                        // count unchanged.
                        release()
                    }
            }
        }
    }

    companion object {
        /**
         * Integer division gives 33 ms, which is about 30.3 frames per second.
         */
        private const val CAPTURE_PERIOD_MS = 1000L / 30
    }
}
