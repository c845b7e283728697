/*
 * Callbacks for a local publisher's life: state changes, being added, connection, errors, and
 * audio or video mute changes, each carrying the publisher concerned.
 */
package com.privator.core_av.publisher

/**
 * Interface that will represent the publisher observer
 */
interface PublisherObserver {
    fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState)

    fun onLocalPublisherAdded(publisher: Publisher)

    fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean)

    fun onLocalPublisherError(publisher: Publisher, reason: String)

    fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean)

    fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean)
}
