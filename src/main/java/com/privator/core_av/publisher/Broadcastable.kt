package com.privator.core_av.publisher

/**
 * Start and stop return nothing; their outcome is reported only through the given listener.
 */
interface Broadcastable {
    /**
     * Broadcast id
     */
    val broadcastId: String?
    /**
     * True if the publisher is broadcasting, false otherwise
     */
    val isBroadcasting: Boolean

    /**
     * Start broadcasting the stream
     */
    fun startBroadcast(listener: BroadcastingListener)

    /**
     * Stop broadcasting the stream
     */
    fun stopBroadcast(listener: BroadcastingListener)
}
