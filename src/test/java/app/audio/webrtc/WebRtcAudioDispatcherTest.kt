/*
 * Checks that audio dispatchers with the same id share one registered source while each adds its
 * own track to the stream. It also checks that the source is freed only when the last dispatcher
 * using it is disposed.
 */
package app.audio.webrtc

import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.PeerConnectionFactory
import video.capture.MediaSourceRegistry

@RunWith(RobolectricTestRunner::class)
class WebRtcAudioDispatcherTest {

    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    private val mediaStream = factory.createLocalMediaStream("local")

    @Test
    fun eachDispatcherAddsOneTrackOnTheSharedSource() {
        val first = WebRtcAudioDispatcher("mic", mediaStream, factory)
        val second = WebRtcAudioDispatcher("mic", mediaStream, factory)

        first.init()
        val source = MediaSourceRegistry.getSource("mic")
        // A repeated init must not add a second track.
        first.init()
        second.init()
        // Two dispatchers with the id "mic" leave exactly one source in the registry.
        assertEquals(listOf(source), MediaSourceRegistry.mediaSources.toList())
        assertEquals(2, mediaStream.audioTracks.size)
        // The two tracks have different ids, so they are separate tracks on the one shared source.
        assertNotEquals(mediaStream.audioTracks[0].id(), mediaStream.audioTracks[1].id())

        first.dispose()
        assertEquals(AudioDispatcher.State.DISPOSED, first.state)
        // The second dispatcher keeps the shared source; the disposed track leaves the stream.
        assertSame(source, MediaSourceRegistry.getSource("mic"))
        assertEquals(1, mediaStream.audioTracks.size)
        second.dispose()
        assertNull(MediaSourceRegistry.getSource("mic"))
        mediaStream.dispose()
    }

    @Test
    fun disposeBeforeInitCreatesNothing() {
        val dispatcher = WebRtcAudioDispatcher("idle", mediaStream, factory)

        dispatcher.dispose()
        // Dispose before init leaves the state UNINITIALIZED rather than DISPOSED.
        assertEquals(AudioDispatcher.State.UNINITIALIZED, dispatcher.state)
        assertNull(MediaSourceRegistry.getSource("idle"))
    }
}
