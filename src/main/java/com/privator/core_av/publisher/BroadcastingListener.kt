package com.privator.core_av.publisher

/**
 * Broadcast listener
 */
interface BroadcastingListener {
    /**
     * Success callback
     *
     * @param broadcastId the broadcast id
     * @param isBroadcasting is broadcasting
     */

    fun onSuccess(broadcastId: String, isBroadcasting: Boolean)

    /**
     * Error callback
     *
     * @param broadcastId broadcast id
     * @param isBroadcasting is broadcasting
     * @param reason error exception
     */

    fun onError(broadcastId: String?, isBroadcasting: Boolean, reason: BroadcastingException)
}
