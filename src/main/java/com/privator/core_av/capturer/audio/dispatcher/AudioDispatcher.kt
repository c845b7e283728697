/*
 * Sets the life-cycle contract for putting captured audio on a stream, called as init, start, stop
 * and then dispose, with state showing how far it has gone.
 */
package com.privator.core_av.capturer.audio.dispatcher

/**
 * Dispatches the captured audio to a stream
 */
interface AudioDispatcher {

    /**
     * The dispatcher state
     */
    var state: State

    fun init()

    fun start()

    fun stop()

    fun dispose()

    enum class State {
        UNINITIALIZED,
        INITIALIZED,
        DISPOSED
    }
}
