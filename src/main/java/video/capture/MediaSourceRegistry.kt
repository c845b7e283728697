package video.capture

import org.webrtc.MediaSource

internal object MediaSourceRegistry {

    private val sources = mutableMapOf<String, MediaSource>()

    /** How many dispatchers use the source under each key */
    private val users = mutableMapOf<String, Int>()

    /**
     * The first registration wins: adding under an existing key is ignored, not replaced.
     */
    fun addSource(key: String, source: MediaSource) {
        if (sources[key] != null) return
        sources[key] = source
    }

    fun removeSource(key: String) = sources.remove(key)

    /** Counts one more dispatcher using the source under [key] */
    fun useSource(key: String) {
        users[key] = (users[key] ?: 0) + 1
    }

    /** Counts one dispatcher less, and is true when none uses the source under [key] any more */
    fun releaseSource(key: String): Boolean {
        val left = (users.remove(key) ?: 1) - 1
        if (left > 0) users[key] = left
        return left == 0
    }

    fun getSource(key: String) = sources[key]

    val mediaSources: Collection<MediaSource>  get() = sources.values

    fun clearSources() = sources.clear()

}
