/*
 * Robolectric helpers shared by the tests. One registers a fake camera with the shadow
 * CameraManager, and the other runs the main looper until a condition holds.
 */
package support

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Size
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Gives Robolectric's camera service a camera of the given facing, sizes and 15..30 fps. */
fun addCamera(id: String, facing: Int, vararg sizes: Size): CameraCharacteristics {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
    shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
    // Each size is added to one builder in turn, so a call with no sizes gives a map with no
    // output sizes.
    shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            sizes.fold(StreamConfigurationMapBuilder.newBuilder()) { builder, size -> builder.addOutputSize(size) }.build())
    val cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    shadowOf(cameraManager).addCamera(id, characteristics)
    return characteristics
}

/** Runs the main looper until [done] holds, for at most five seconds. */
fun idleMainUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        // done is checked before each round, so a condition that already holds returns without
        // idling. A condition that never holds throws IllegalStateException("timed out") after
        // about five seconds.
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        // The short sleep lets other threads post work to the main looper between rounds.
        Thread.sleep(5)
    }
}
