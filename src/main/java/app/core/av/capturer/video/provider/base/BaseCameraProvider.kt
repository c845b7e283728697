/*
 * Adapts a WebRTC VideoCapturer to the FrameProvider hooks. Init binds the capturer to a
 * SurfaceFrameDispatcher's texture helper and observer sink, start and stop pass frameQuality to
 * the capturer, and dispose releases it. The FrameProvider extensions call these hooks in the
 * order init, start, stop, dispose. Every hook goes through the one capturer field, so all of them
 * act on the same instance.
 */
package app.core.av.capturer.video.provider.base

import androidx.appcompat.app.AppCompatActivity
import app.capture.dispatch.SurfaceFrameDispatcher
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameProviderObserver
import com.privator.core_av.capturer.video.provider.FrameQuality
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.VideoCapturer

/**
 * A frame provider fed by a camera capturer
 *
 * @param context an app compat activity
 * @param capturer an optional capturer, otherwise one is created on first use
 */
abstract class BaseCameraProvider<T : VideoCapturer>(private val context: AppCompatActivity, private var capturer: T?) : FrameProvider {

    override var state = FrameProvider.State.UNINITIALIZED

    override val observers: MutableList<FrameProviderObserver> = CopyOnWriteArrayList()

    /**
     * The quality the capture starts with
     */
    var frameQuality = FrameQuality()

    /**
     * Creates the capturer
     */
    abstract fun createCapturer(context: AppCompatActivity): T?

    /**
     * The capturer, created on first call and not in the constructor, since the subclass is not
     * yet built then
     */
    fun getCapturer(): T? = capturer ?: createCapturer(context).also { capturer = it }

    /**
     * The capturer draws on the dispatcher's texture, and the dispatcher's periodic capturer
     * observes it
     */
    override fun onInit(frameDispatcher: FrameDispatcher) {
        // The cast throws ClassCastException for any other dispatcher type, so only a
        // SurfaceFrameDispatcher may be passed in.
        val dispatcher = frameDispatcher as SurfaceFrameDispatcher
        getCapturer()?.initialize(dispatcher.textureHelper, context.applicationContext, dispatcher.observerSink)
    }

    override fun onStart() {
        // frameQuality is read at each start, so a change made while the capture runs takes effect
        // only on the next start.
        getCapturer()?.startCapture(frameQuality.width, frameQuality.height, frameQuality.fps)
    }

    override fun onStop() {
        getCapturer()?.stopCapture()
    }

    override fun onDispose() {
        // Reads the field rather than getCapturer, so disposing never creates a capturer that was
        // never used.
        capturer?.dispose()
    }
}
