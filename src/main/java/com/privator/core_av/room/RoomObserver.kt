/*
 * Declares the callbacks a room reports. These cover remote streams joining, updating and leaving,
 * and local publishers and subscribers being added, updated or removed. They also cover room
 * entry, exit, reconnection, state changes and errors. RoomObservable implements each one by
 * relaying it to its registered observers.
 */
package com.privator.core_av.room

import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

/**
 * Interface that will represent the Room observer
 *
 */
interface RoomObserver {
    fun onRemotePublisherJoined(stream: Stream)

    fun onRemotePublisherLeft(stream: Stream)

    fun onLocalPublisherJoined(publisher: Publisher)

    fun onLocalPublisherRemoved(publisher: Publisher)

    fun onLocalSubscriberJoined(subscriber: Subscriber)

    fun onRemotePublisherUpdateStream(stream: Stream)

    fun onLocalPublisherUpdateStream(publisher: Publisher)

    fun onRoomActorUpdateStream(roomActor: RoomActor)

    fun onLocalSubscriberRemoved(subscriber: Subscriber)

    fun onLocalSubscriberUpdateStream(subscriber: Subscriber)

    fun onRoomEnter()

    fun onRoomExit()

    fun onRoomReconnecting()

    fun onRoomStateChanged(state: RoomState)

    fun onRoomError(reason: String)
}
