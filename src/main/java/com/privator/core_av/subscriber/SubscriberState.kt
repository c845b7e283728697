package com.privator.core_av.subscriber

/**
 * The state of the subscriber.
 *
 */
enum class SubscriberState {
    /**
     * The subscriber is not subscribed to the publisher.
     */
    UN_SUBSCRIBED,

    /**
     * The subscriber is in subscription procedure.
     */
    SUBSCRIBING,

    /**
     * The subscriber subscribed to the publisher stream.
     */
    SUBSCRIBED,

    /**
     * The subscriber is unsubscribing to the publisher
     */
    UN_SUBSRIBING,

    /**
     * The subscriber is disposed.
     */
    DISPOSED,

    /**
     * The subscriber failed.
     */
    FAILED
}
