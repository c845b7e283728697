/*
 * Checks the screen capture consent flow. ScreenCapturePermissionDialog.getOrShow adds at most one
 * dialog fragment to the activity, starts the system prompt, and returns a PermissionRequest whose
 * awaitResult suspends until the prompt is answered. The tests answer through Robolectric's shadow
 * activity, idle the main looper so the fragment sees the result, and compare the outcome. A grant
 * keeps the request shared until it is disposed. A denial or a cancel releases it, so the next
 * call shows a new dialog.
 */
package screen.capture.permission

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenCapturePermissionDialogTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Idling the main looper lets the fragment transaction run and the prompt start before the
     * test continues.
     */
    private fun show() = ScreenCapturePermissionDialog.getOrShow(activity).also { shadowOf(Looper.getMainLooper()).idle() }

    /** Answers the system consent prompt that the dialog started, and waits for the result. */
    private fun answer(request: PermissionRequest, resultCode: Int, data: Intent?): ScreenCapturePermissionDialog.PermissionResult {
        // This takes the intent that the dialog started for a result, so the reply goes back to
        // that same request.
        val prompt = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(prompt.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
        // withTimeout fails the test after five seconds instead of letting awaitResult hang it.
        return runBlocking { withTimeout(5000) { request.awaitResult() } }
    }

    @Test
    fun onePromptIsSharedAndAGrantGivesItsData() {
        val request = show()
        assertSame(request, show())
        assertSame(request, activity.supportFragmentManager.findFragmentByTag("ScreenCapturePermissionDialog"))
        // A grant needs a binder under the media projection extra key. The second test shows that
        // RESULT_OK with an empty intent counts as a denial.
        val data = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder()) })

        // Intent does not override equals, so this holds only if the result carries the very
        // intent that was passed in.
        assertEquals(ScreenCapturePermissionDialog.PermissionResult(true, data), answer(request, Activity.RESULT_OK, data))
        assertSame(request, show())
        request.dispose()
        val next = show()
        assertNotSame(request, next)
        next.dispose()
    }

    @Test
    fun withoutTheProjectionOrOnCancelTheConsentIsDeniedAndReleased() {
        var previous: PermissionRequest? = null
        // These are two denials in a row: RESULT_OK with an intent that lacks the projection
        // binder, then RESULT_CANCELED with no intent.
        listOf(Activity.RESULT_OK to Intent(), Activity.RESULT_CANCELED to null).forEach { (resultCode, data) ->
            val request = show()
            // The first round passes trivially against null. The second round shows that the first
            // denial released its request.
            assertNotSame(previous, request)
            assertEquals(ScreenCapturePermissionDialog.PermissionResult(false, null), answer(request, resultCode, data))
            previous = request
        }
    }

    @Test
    fun theOrientationListenerHearsOnlyRealChangesAndCancelReleases() {
        val request = show() as ScreenCapturePermissionDialog
        val heard = mutableListOf<Int>()
        request.setOrientationListener { heard.add(it) }
        val current = activity.resources.configuration.orientation
        val other = if (current == Configuration.ORIENTATION_PORTRAIT) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT

        // A configuration with the current orientation must not reach the listener. Only the other
        // orientation should.
        request.onConfigurationChanged(Configuration().apply { orientation = current })
        request.onConfigurationChanged(Configuration().apply { orientation = other })
        assertEquals(listOf(other), heard)

        // Cancelling the dialog, rather than answering the prompt, must also end in a denial and
        // release the request.
        request.dialog!!.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ScreenCapturePermissionDialog.PermissionResult(false, null), runBlocking { withTimeout(5000) { request.awaitResult() } })
        // The new request is disposed at once so that no dialog outlives the test.
        assertNotSame(request, show().also { it.dispose() })
    }
}
