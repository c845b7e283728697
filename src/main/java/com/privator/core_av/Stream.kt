/*
 * Wraps a WebRTC media stream so that all of its video tracks are switched on and off together,
 * and remembers the last choice.
 */
package com.privator.core_av

import org.webrtc.MediaStream

/**
 * A media stream whose video can be muted
 *
 * @property mediaStream the wrapped [MediaStream]
 */
class Stream(val mediaStream: MediaStream) {

    /**
     * The last choice made by [setVideoEnabled], so it holds for tracks added later
     */
    var isVideoMuted = false
        private set

    /**
     * Enable or disable the stream's video tracks
     *
     * @param enabled true to enable the video
     */
    fun setVideoEnabled(enabled: Boolean) {
        // The flag is set before the tracks change, so it records the choice even when the stream
        // has no video tracks yet.
        isVideoMuted = !enabled
        mediaStream.videoTracks.forEach { it.setEnabled(enabled) }
    }
}
