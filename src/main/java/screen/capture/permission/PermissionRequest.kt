package screen.capture.permission

/**
 * A pending screen capture consent
 */
internal interface PermissionRequest {
    /**
     * Release the request
     */
    fun dispose()

    /**
     * Wait for the user's answer
     */
    suspend fun awaitResult(): ScreenCapturePermissionDialog.PermissionResult

    /**
     * Called with the new orientation whenever it changes
     */
    fun setOrientationListener(callback: (orientation: Int) -> Unit)
}
