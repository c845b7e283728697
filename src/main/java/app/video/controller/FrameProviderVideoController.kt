/*
 * Fits a FrameProvider and an optional FrameDispatcher into the VideoController lifecycle, passing
 * init, start, stop and dispose on to both. When a stream is given, the video-enabled flag is read
 * from and written to that stream. During init, an observer is added to the provider so that the
 * provider's stop, dispose and failure events become this controller's stop, dispose and fail
 * calls.
 */
package app.video.controller

import com.privator.core_av.Stream
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.dispose
import com.privator.core_av.capturer.video.fail
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameProviderObserver
import com.privator.core_av.capturer.video.provider.dispose
import com.privator.core_av.capturer.video.provider.getObservers
import com.privator.core_av.capturer.video.provider.init
import com.privator.core_av.capturer.video.provider.start
import com.privator.core_av.capturer.video.provider.stop
import com.privator.core_av.capturer.video.stop

class FrameProviderVideoController(
    override val frameProvider: FrameProvider,
    override val frameDispatcher: FrameDispatcher? = null,
    val stream: Stream? = null,
) : VideoController<FrameProvider, FrameDispatcher> {

    override var videoEnabled: Boolean = true
        get() {
            // With a stream, the value comes from its mute state, and reads false if that read
            // throws. Without a stream, the stored field is returned.
            return stream?.runCatching { !isVideoMuted }?.getOrDefault(false) ?: field
        }
        set(value) {
            field = value
            stream?.setVideoEnabled(value)
        }

    override fun onStart() {
        frameProvider.start()
        // Start needs a dispatcher, since a null one throws here.
        frameDispatcher!!.start()
    }

    override fun onInit() {
        // Read before the wiring, so that a disabled choice can be applied again once the provider
        // is initialized.
        val videoShouldBeDisabled = videoEnabled.not()
        frameDispatcher?.let {
            frameProvider.getObservers().add(observer)
            it.init()
            frameProvider.init(frameDispatcher)
            if (videoShouldBeDisabled) videoEnabled = false
        }
    }

    override fun onDispose() {
        frameProvider.getObservers().remove(observer)
        frameProvider.dispose()
        frameDispatcher?.dispose()
    }

    override fun onStop() {
        frameProvider.stop()
        frameDispatcher?.stop()
    }

    /**
     * Failure is handled by a full disposal, which also removes the observer.
     */
    override fun onFailure() {
        onDispose()
    }

    val observer = object : FrameProviderObserver {
        override fun onStart(provider: FrameProvider) {}

        override fun onStop(provider: FrameProvider) {
            stop()
        }

        override fun onDispose(provider: FrameProvider) {
            dispose()
        }

        override fun onFailure(provider: FrameProvider, error: FrameProvider.Exception) {
            fail()
        }
    }
}
