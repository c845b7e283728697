package video.capture

import org.webrtc.MediaSource

internal object MediaSourceRegistry {

    private val sources = mutableMapOf<String, MediaSource>()

    /**
     * The first registration wins: adding under an existing key is ignored, not replaced.
     */
    fun addSource(key: String, track: MediaSource) {
        if (sources[key] != null) return
        sources[key] = track
    }

    fun removeSource(key: String) = sources.remove(key)

    fun getSource(key: String) = sources[key]

    val mediaSources: Collection<MediaSource>  get() = sources.values

    fun clearSources() = sources.clear()

}
