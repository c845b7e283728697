/*
 * Base for types that relay events to subscribers. The list is a CopyOnWriteArrayList, so relaying
 * never throws when observers are added or removed at the same time.
 */
package core.av.base.utils

import com.privator.core_av.PrivatorCoreAV
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the observers that an observable relays its events to.
 * Observers may be subscribed on any thread while events are relayed on the core executor.
 */
abstract class Observable<T> {

    /**
     * The core AV instance
     */
    protected val coreAV: PrivatorCoreAV
        get() = PrivatorCoreAV.instance!!

    /**
     * The subscribed observers
     */
    protected val observers: MutableList<T> = CopyOnWriteArrayList()

    fun subscribe(observer: T) {
        // Duplicates are kept, so an observer subscribed twice is held twice, and one unsubscribe
        // removes only its first entry.
        observers.add(observer)
    }

    fun unsubscribe(observer: T) {
        observers.remove(observer)
    }
}
