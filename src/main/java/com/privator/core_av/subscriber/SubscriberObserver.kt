/*
 * Callbacks for a local subscriber's life: state changes, errors, being added, connection, audio
 * or video mute changes, and screen sharing starting or stopping, each carrying the subscriber
 * concerned.
 */
package com.privator.core_av.subscriber

/**
 * Interface that will represent the subscriber observer
 */
interface SubscriberObserver {
    fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState)

    fun onLocalSubscriberError(subscriber: Subscriber, reason: String)

    fun onLocalSubscriberAdded(subscriber: Subscriber)

    fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean)

    fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean)

    fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean)

    fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean)
}
