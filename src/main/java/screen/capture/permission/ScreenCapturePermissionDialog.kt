package screen.capture.permission

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.privator.core_av.R
import kotlinx.coroutines.CompletableDeferred

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class ScreenCapturePermissionDialog : DialogFragment(), PermissionRequest {

    data class PermissionResult(val granted: Boolean, val data: Intent?)

    /**
     * Completed at most once, since complete on an already completed deferred has no effect, so
     * the first answer wins; after a grant, the later denied answer from release is ignored.
     */
    private val resultDeferred = CompletableDeferred<PermissionResult>()

    private var orientationListener: ((orientation: Int) -> Unit)? = null
    /**
     * Last orientation seen, so that onConfigurationChanged reports only real changes and not
     * every configuration change.
     */
    private var orientation: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.PrivatorCoreAvPermissionsDialogFragmentStyle)
        isCancelable = true
        // The system screen-capture consent screen is started as soon as the fragment is created,
        // and its answer returns to onActivityResult under REQUEST_CODE.
        val systemService = activity?.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
        startActivityForResult(
                (systemService as MediaProjectionManager).createScreenCaptureIntent(), REQUEST_CODE)
        // Baseline orientation for the change check in onConfigurationChanged.
        orientation = resources.configuration.orientation
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode == REQUEST_CODE) {
            // A grant needs RESULT_OK and an Intent whose extras hold the media projection entry;
            // anything else answers denied and releases the dialog at once.
            if (data == null || data.extras?.get("android.media.projection.extra.EXTRA_MEDIA_PROJECTION") == null || resultCode != Activity.RESULT_OK) {
                resultDeferred.complete(PermissionResult(false, null))
                release()
            } else {
                // On a grant the dialog is not released here; it stays tracked until it is
                // dismissed, cancelled, destroyed or disposed.
                resultDeferred.complete(PermissionResult(true, data))
            }
        }
    }

    /**
     * Clears the tracked instance so the next getOrShow creates a new dialog, and answers denied
     * if no result came yet. It may run several times, since onDestroy, onDismiss, onCancel and
     * dispose all call it.
     */
    private fun release() {
        resultDeferred.complete(PermissionResult(false, null))
        // Without clearing this, getOrShow would keep returning this finished request.
        instance = null
        retainInstance = false
        val activity = activity
        // Removal is skipped when the activity is gone or finishing, and commitAllowingStateLoss
        // lets it run even after the activity state was saved.
        if (activity != null && !activity.isFinishing) activity.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val currentOrientation = newConfig.orientation
        // For example, if the stored orientation is portrait and the new one is landscape, it is
        // stored and the listener runs once; a later change that keeps landscape returns here.
        if (currentOrientation == orientation) return
        orientation = currentOrientation
        orientationListener?.invoke(currentOrientation)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        release()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        release()
    }

    override fun dispose() = release()

    /**
     * The deferred is completed in onActivityResult, or as denied by release.
     */
    override suspend fun awaitResult(): PermissionResult = resultDeferred.await()

    /**
     * Only one listener is held, so a later call replaces the earlier one.
     */
    override fun setOrientationListener(callback: (orientation: Int) -> Unit) {
        orientationListener = callback
    }

    companion object {
        private var instance: ScreenCapturePermissionDialog? = null

        fun getOrShow(context: FragmentActivity): PermissionRequest {
            // While a request is tracked, every caller gets the same dialog and so awaits the same
            // result.
            instance?.let { return it }
            val permissionDialog = ScreenCapturePermissionDialog()
            instance = permissionDialog
            permissionDialog.show(context.supportFragmentManager, ScreenCapturePermissionDialog::class.simpleName)
            return permissionDialog
        }

        /**
         * Matched against requestCode in onActivityResult.
         */
        private const val REQUEST_CODE = 2321
    }
}
