/*
 * Fans room, publisher, subscriber and stream events out to every registered RoomObserver. The
 * class is itself a RoomObserver, so room code can report each event through one instance. Each
 * override wraps a loop over observers in a block given to ExecutorHelper.execute with
 * coreAV.executor, and it passes its arguments through without filtering or reordering. Observers
 * therefore get callbacks on whatever thread that executor uses, in the order of the observers
 * collection.
 */
package com.privator.core_av.room

import core.av.base.utils.Observable
import core.av.base.utils.executor.ExecutorHelper
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

/**
 * Room observable that dispatches room events to its observers
 *
 */
class RoomObservable : Observable<RoomObserver>(), RoomObserver {

    /**
     * Remote joins, updates and leaves carry only the Stream. Local publisher and subscriber
     * events carry the Publisher or Subscriber object itself.
     */
    override fun onRemotePublisherJoined(stream: Stream) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onRemotePublisherJoined(stream)
            }
        }
    }

    override fun onRemotePublisherUpdateStream(stream: Stream) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onRemotePublisherUpdateStream(stream)
            }
        }
    }

    override fun onRemotePublisherLeft(stream: Stream) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onRemotePublisherLeft(stream)
            }
        }
    }

    override fun onLocalPublisherJoined(publisher: Publisher) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalPublisherJoined(publisher)
            }
        }
    }

    override fun onLocalPublisherRemoved(publisher: Publisher) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalPublisherRemoved(publisher)
            }
        }
    }

    override fun onLocalPublisherUpdateStream(publisher: Publisher) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalPublisherUpdateStream(publisher)
            }
        }
    }

    /**
     * A RoomActor stream update goes through the same executor path as the publisher and
     * subscriber events, with the actor passed as received.
     */
    override fun onRoomActorUpdateStream(roomActor: RoomActor) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onRoomActorUpdateStream(roomActor)
            }
        }
    }

    /**
     * Subscriber join, update and remove are relayed separately, so an observer that tracks
     * subscribers must handle all three to stay consistent.
     */
    override fun onLocalSubscriberJoined(subscriber: Subscriber) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalSubscriberJoined(subscriber)
            }
        }
    }

    override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalSubscriberUpdateStream(subscriber)
            }
        }
    }

    override fun onLocalSubscriberRemoved(subscriber: Subscriber) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalSubscriberRemoved(subscriber)
            }
        }
    }

    /**
     * Enter, exit and reconnecting carry no arguments. Only onRoomStateChanged delivers a
     * RoomState value.
     */
    override fun onRoomEnter() {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onRoomEnter()
            }
        }
    }

    override fun onRoomExit() {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onRoomExit()
            }
        }
    }

    override fun onRoomReconnecting() {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onRoomReconnecting()
            }
        }
    }

    /**
     * The state is forwarded as given, and nothing in this class stores it.
     */
    override fun onRoomStateChanged(state: RoomState) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onRoomStateChanged(state)
            }
        }
    }

    /**
     * The error reason is a plain String, not an exception, and is passed on unchanged.
     */
    override fun onRoomError(reason: String) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onRoomError(reason)
            }
        }
    }
}
