package com.privator.core_av.subscriber

/**
 * The basic operations of a subscriber
 *
 */
interface SubscriberOperations {

    /**
     * Subscribe to the published stream.
     */
    fun subscribe(): Subscriber

    /**
     *  Unsubscribe the [Subscriber].
     */
    fun unsubscribe()

    /**
     * Dispose the [Subscriber].
     * After this operation the subscriber is no longer reusable.
     */
    fun dispose()

}
