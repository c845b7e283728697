/*
 * A pass-through VideoProcessor that sends each frame unchanged to the current sink and ignores
 * capturer start and stop events.
 */
package video.capture

import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

/** Hands the frames of a video source on to its sink */
class FrameVideoProcessor : VideoProcessor {

    private var sink: VideoSink? = null

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    override fun onCapturerStarted(success: Boolean) = Unit

    override fun onCapturerStopped() = Unit

    /**
     * With no sink set, the frame is dropped.
     */
    override fun onFrameCaptured(frame: VideoFrame) = sink?.onFrame(frame) ?: Unit
}
