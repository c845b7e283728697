package app.audio.webrtc

import video.capture.MediaSourceRegistry
import app.sdk.core.util.createMediaConstraints
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher
import org.webrtc.AudioSource
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory

/**
 * Each instance attaches at most one audio track to the given stream. It shares the audio source
 * with any other dispatcher created for the same id.
 */
class WebRtcAudioDispatcher(
    id: String,
    private val mediaStream: MediaStream,
    private val peerConnectionFactory: PeerConnectionFactory
) : AudioDispatcher {

    private val streamId = id

    // reuse the audio source registered for this id, otherwise create and register a new one
    private val audioSource by lazy {
        MediaSourceRegistry.getSource(streamId) as? AudioSource ?: peerConnectionFactory.createAudioSource(
            createMediaConstraints(false)
        ).also {
            MediaSourceRegistry.addSource(streamId, it)
        }
    }

    /**
     * The hash code makes the track id differ between two dispatchers that share one stream id.
     */
    private val audioTrack by lazy { peerConnectionFactory.createAudioTrack("ARDAMSa$streamId${this.hashCode()}", audioSource) }

    override var state: AudioDispatcher.State = AudioDispatcher.State.UNINITIALIZED

    override fun init() {
        // Repeated init calls are ignored, so the track is added to the stream only once.
        if (state != AudioDispatcher.State.UNINITIALIZED) return
        mediaStream.addTrack(audioTrack)
        MediaSourceRegistry.useSource(streamId)
        state = AudioDispatcher.State.INITIALIZED
    }

    override fun start() {
    }

    override fun stop() {
    }

    override fun dispose() {
        // Disposing before init returns early, so the lazy source and track are never created just
        // to be disposed.
        if (state == AudioDispatcher.State.UNINITIALIZED || state == AudioDispatcher.State.DISPOSED) return
        // The state is set first, so a second dispose call returns even if the disposals below
        // throw.
        state = AudioDispatcher.State.DISPOSED
        // Only the last dispatcher using the shared source disposes it and removes it from the
        // registry.
        val lastUser = MediaSourceRegistry.releaseSource(streamId)
        // Each disposal is guarded separately, so one failure does not skip the other or the
        // registry removal.
        if (lastUser) runCatching { audioSource.dispose() }
        // The track leaves the stream, so disposing the stream later does not dispose it again.
        runCatching { mediaStream.removeTrack(audioTrack) }
        runCatching { audioTrack.dispose() }
        if (lastUser) MediaSourceRegistry.removeSource(streamId)
    }

}
