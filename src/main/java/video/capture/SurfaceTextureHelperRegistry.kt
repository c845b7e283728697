package video.capture

import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.webrtc.SurfaceTextureHelper

internal object SurfaceTextureHelperRegistry {

    /**
     * Keys and helpers are both held weakly, so entries can disappear once unreferenced elsewhere
     * and getHelper may return null.
     */
    private val helpers = WeakHashMap<String, WeakReference<SurfaceTextureHelper>>()

    /**
     * For a duplicate key the first helper is kept, unless it was already collected.
     */
    fun addHelper(key: String, helper: SurfaceTextureHelper) {
        if (helpers[key]?.get() != null) return
        helpers[key] = WeakReference(helper)
    }

    fun removeHelper(key: String) = helpers.remove(key)

    fun getHelper(key: String) = helpers[key]?.get()

    val surfaceHelpers: Collection<WeakReference<SurfaceTextureHelper>> get() = helpers.values

    fun clearHelpers() = helpers.clear()

}
