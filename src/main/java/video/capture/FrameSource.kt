/*
 * Turns the current image of a registered SurfaceTextureHelper into a WebRTC VideoFrame.
 * withHandler picks the helper whose handler matches, and captureFrame wraps that helper's texture
 * as a texture buffer at the helper's size.
 */
package video.capture

import android.graphics.Matrix
import android.os.Handler
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

/** Reads frames from the texture of the helper that runs on a given handler */
class FrameSource {

    private var textureHelper: SurfaceTextureHelper? = null

    /**
     * Binds the source to the registered texture helper that runs on [handler], if any
     */
    fun withHandler(handler: Handler) = apply {
        // Entries whose get() returns null are skipped, and if none matches, the field becomes
        // null and replaces any earlier binding.
        textureHelper = SurfaceTextureHelperRegistry.surfaceHelpers.mapNotNull { it.get() }.firstOrNull { it.handler == handler }
    }

    /**
     * Must run on the helper's thread.
     *
     * @param timestampNs the frame timestamp
     * @param updateTexImage true to latch the newest image into the texture first
     * @return the texture as a frame
     */
    fun captureFrame(timestampNs: Long, updateTexImage: Boolean): VideoFrame {
        // A capture still in flight once its dispatcher is disposed finds no helper, and gets an
        // empty frame.
        val textureHelper = textureHelper ?: return VideoFrame(JavaI420Buffer.allocate(0, 0), 0, timestampNs)
        // updateTexImage has to run on the thread that owns the helper's GL context, which is why
        // the whole call must run on that thread.
        if (updateTexImage) textureHelper.surfaceTexture.updateTexImage()
        // An identity matrix and rotation 0 pass the texture on without any transform.
        val buffer = textureHelper.createTextureBuffer(textureHelper.textureWidth, textureHelper.textureHeight, Matrix())
        return VideoFrame(buffer, 0, timestampNs)
    }
}
