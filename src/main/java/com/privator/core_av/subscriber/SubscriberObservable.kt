package com.privator.core_av.subscriber

import core.av.base.utils.Observable
import core.av.base.utils.executor.ExecutorHelper

/**
 * The class representing a subscriber observable. It has a list of observers.
 * When notify functions are called, the message is notified using the executor thread provided.
 *
 * Beware of usage of anonymous observers. They can cause delay in the gc of the subscriber.
 * JVM static classes or objects never will be gced so the observer is leaked.
 * Local classes can leak if the reference of the outer classes results in the closure of observer class
 * leaking the outer class.
 * Remember always to unsubscribe the observers your are registering anytime it is needed (es. inside Activity.onDestroy()).
 *
 * @see Observable
 */
class SubscriberObservable : Observable<SubscriberObserver>(), SubscriberObserver {

    /**
     * Implementing SubscriberObserver lets this object stand in for one observer and relay each
     * event to all of its own observers. Every relay is handed to coreAV.executor through
     * ExecutorHelper, so observers are called from that block, not directly by the caller.
     */
    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) {
        ExecutorHelper.execute(coreAV.executor) { observers.forEach { it.onLocalSubscriberStateChanged(subscriber, state) } }
    }

    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) {
        ExecutorHelper.execute(coreAV.executor) { observers.forEach { it.onLocalSubscriberError(subscriber, reason) } }
    }

    /**
     * The observers list is read inside the block, so it reflects registrations at the moment the
     * block runs.
     */
    override fun onLocalSubscriberAdded(subscriber: Subscriber) {
        ExecutorHelper.execute(coreAV.executor) { observers.forEach { it.onLocalSubscriberAdded(subscriber) } }
    }

    override fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean) {
        ExecutorHelper.execute(coreAV.executor) { observers.forEach { it.onLocalSubscriberConnected(subscriber, connected) } }
    }

    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) {
        ExecutorHelper.execute(coreAV.executor) { observers.forEach { it.onLocalSubscriberAudioMuted(subscriber, muted) } }
    }

    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) {
        ExecutorHelper.execute(coreAV.executor) { observers.forEach { it.onLocalSubscriberVideoMuted(subscriber, muted) } }
    }

    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) {
        ExecutorHelper.execute(coreAV.executor) { observers.forEach { it.onLocalSubscriberStartedScreenSharing(subscriber, started) } }
    }

}
