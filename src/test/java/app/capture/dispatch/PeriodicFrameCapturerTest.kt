/*
 * Checks that the periodic capturer forwards the start event but not the stop event. It also
 * checks that the capturer takes the helper's texture about every 33 ms while resumed, and stops
 * capturing after pause or dispose.
 */
package app.capture.dispatch

import com.privator.core_av.PrivatorCoreAV
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import video.capture.SurfaceTextureHelperRegistry

@RunWith(RobolectricTestRunner::class)
class PeriodicFrameCapturerTest {

    private val events = CopyOnWriteArrayList<Any>()

    private val observer = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            events.add(success)
        }

        override fun onCapturerStopped() {
            events.add("stopped")
        }

        override fun onFrameCaptured(frame: VideoFrame) {
            events.add(frame)
        }
    }

    /** Waits until the helper's thread has run what was posted before. */
    private fun SurfaceTextureHelper.flush() = CountDownLatch(1).also { latch -> handler.post { latch.countDown() } }.await(1, TimeUnit.SECONDS)

    @Test
    fun capturesAboutEvery33MillisecondsUntilPausedOrDisposed() {
        val helper = SurfaceTextureHelper.create("periodic", PrivatorCoreAV(RuntimeEnvironment.getApplication()).rootEglBase!!.eglBaseContext)
        // Registering the helper lets lookups by handler, such as FrameSource.withHandler, find
        // it.
        SurfaceTextureHelperRegistry.addHelper("periodic", helper)
        helper.setTextureSize(4, 2)
        val capturer = PeriodicFrameCapturer(observer, helper.handler)
        capturer.onCapturerStarted(true)
        capturer.onCapturerStopped()
        assertEquals(listOf<Any>(true), events)

        val started = System.nanoTime()
        capturer.resume()
        // A second resume must not start a second schedule, which the upper bound below checks.
        capturer.resume()
        Thread.sleep(500)
        capturer.pause()
        // After about 500 ms, 500 / 33 gives 15 ticks, and the one at resume makes 16, so 8 to 16
        // frames pass.
        val ticks = ((System.nanoTime() - started) / 33_000_000 + 1).toInt()
        Thread.sleep(50)
        helper.flush()
        val frames = events.filterIsInstance<VideoFrame>()
        assertTrue("${frames.size} frames in $ticks ticks", frames.size in ticks / 2..ticks)
        // The frames carry the 4x2 texture size set above.
        assertEquals(4, frames.last().rotatedWidth)
        Thread.sleep(100)
        helper.flush()
        // After 100 ms more, only the start event and the earlier frames are present, which shows
        // that pause stopped the schedule.
        assertEquals(frames.size + 1, events.size)

        capturer.resume()
        capturer.dispose()
        Thread.sleep(100)
        helper.flush()
        // Dispose right after resume allows at most one more frame.
        assertTrue(events.size <= frames.size + 2)
    }
}
