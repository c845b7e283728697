/*
 * Relays local publisher events to registered observers. The class both extends
 * Observable<PublisherObserver> and implements PublisherObserver, so one instance can act as a
 * publisher's observer and forward each callback unchanged to every entry in observers. Each
 * method hands its loop to ExecutorHelper.execute with coreAV.executor, so that executor, not the
 * caller, decides the thread and timing of observer calls.
 */
package com.privator.core_av.publisher

import core.av.base.utils.Observable
import core.av.base.utils.executor.ExecutorHelper

/**
 * Observable publisher
 *
 */
open class PublisherObservable : Observable<PublisherObserver>(), PublisherObserver {
    /**
     * The publisher and state are captured by the block, so observers receive the values given
     * here even if the loop runs after this method returns.
     */
    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalPublisherStateChanged(publisher, state)
            }
        }
    }

    override fun onLocalPublisherAdded(publisher: Publisher) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalPublisherAdded(publisher)
            }
        }
    }

    override fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalPublisherConnected(publisher, connected)
            }
        }
    }

    override fun onLocalPublisherError(publisher: Publisher, reason: String) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalPublisherError(publisher, reason)
            }
        }
    }

    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalPublisherAudioMuted(publisher, muted)
            }
        }
    }

    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) {
        ExecutorHelper.execute(coreAV.executor) {
            observers.forEach {
                it.onLocalPublisherVideoMuted(publisher, muted)
            }
        }
    }
}
