/*
 * Defines the provider contract and the extensions that drive it. Each extension checks the
 * current state, sets the new one, runs the matching on-hook and only then notifies observers, so
 * hooks and observers already see the new state. Init notifies no observer, and fail calls no
 * hook.
 */
package com.privator.core_av.capturer.video.provider

import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher

/**
 * Provides the frames that a [FrameDispatcher] dispatches.
 * Its state is driven by [init], [start], [stop], [dispose] and [fail].
 */
interface FrameProvider {

    /**
     * The provider state
     */
    var state: State

    /**
     * The observers told of the provider's state changes
     */
    val observers: MutableList<FrameProviderObserver>

    fun onInit(frameDispatcher: FrameDispatcher)

    fun onStart()

    fun onStop()

    fun onDispose()

    /**
     * Frame provider exception
     *
     * @param message the error reason
     */
    class Exception(message: String) : Throwable(message)

    enum class State {
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        STOPPED,
        DISPOSED,
        FAILED
    }
}

fun FrameProvider.getObservers() = observers

/**
 * Each state change below does nothing when the provider is already there, so an observer that
 * calls back on a notice does not loop.
 */
fun FrameProvider.init(frameDispatcher: FrameDispatcher) {
    // Only the first init counts, so a provider that has left UNINITIALIZED is never initialized
    // again.
    if (state != FrameProvider.State.UNINITIALIZED) return
    state = FrameProvider.State.INITIALIZED
    onInit(frameDispatcher)
}

/**
 * Start is accepted only after init or stop
 */
fun FrameProvider.start() {
    // A stopped provider may start again, while FAILED and DISPOSED providers never do.
    if (state != FrameProvider.State.INITIALIZED && state != FrameProvider.State.STOPPED) return
    state = FrameProvider.State.STARTED
    onStart()
    notifyObservers { it.onStart(this) }
}

fun FrameProvider.stop() {
    if (state != FrameProvider.State.STARTED) return
    state = FrameProvider.State.STOPPED
    onStop()
    notifyObservers { it.onStop(this) }
}

fun FrameProvider.dispose() {
    // Dispose runs from every other state, including UNINITIALIZED and FAILED, so onDispose must
    // cope with nothing having been set up.
    if (state == FrameProvider.State.DISPOSED) return
    state = FrameProvider.State.DISPOSED
    onDispose()
    notifyObservers { it.onDispose(this) }
}

fun FrameProvider.fail(error: FrameProvider.Exception) {
    // Once a provider is FAILED, only dispose can move it on, so observers hear of at most one
    // failure.
    if (state == FrameProvider.State.DISPOSED || state == FrameProvider.State.FAILED) return
    state = FrameProvider.State.FAILED
    notifyObservers { it.onFailure(this, error) }
}

/**
 * Observers are told over a copy, since an observer may remove itself
 */
private fun FrameProvider.notifyObservers(notice: (FrameProviderObserver) -> Unit) = observers.toList().forEach(notice)
