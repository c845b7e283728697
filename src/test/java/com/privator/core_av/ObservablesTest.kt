/*
 * Checks that the room, publisher and subscriber observables relay every method of their observer
 * interface to each subscribed observer, on PrivatorCoreAV's executor thread. Observers are
 * reflection proxies that record the method name and the calling thread. Each interface method is
 * invoked on the observable itself with made-up arguments. The test then waits on the executor
 * before comparing what was recorded.
 */
package com.privator.core_av

import com.privator.core_av.publisher.PublisherObservable
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.room.RoomObservable
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.subscriber.SubscriberObservable
import com.privator.core_av.subscriber.SubscriberObserver
import core.av.base.utils.Observable
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.MediaStream

@RunWith(RobolectricTestRunner::class)
class ObservablesTest {

    /** A value for each parameter type of the observer interfaces. */
    private fun argument(type: Class<*>): Any = when {
        type == Boolean::class.java -> true
        type == String::class.java -> "reason"
        type == Stream::class.java -> Stream(MediaStream("remote"))
        // An enum gets its first constant. Any other type becomes a proxy whose methods all return
        // null.
        type.isEnum -> type.enumConstants.first()
        else -> Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null }
    }

    /** Raises every event of [observerType] on [observable] and checks that both observers get it on the executor. */
    private fun <T : Any> relaysEveryEvent(observable: Observable<T>, observerType: Class<T>) {
        val coreAV = PrivatorCoreAV(RuntimeEnvironment.getApplication())
        // The test asks the executor which thread it runs on, and the last check expects every
        // relayed call on that thread.
        val executorThread = coreAV.executor.submit<Thread> { Thread.currentThread() }.get()
        val calls = CopyOnWriteArrayList<Pair<String, Thread>>()
        // There are two observers, so each event should be recorded twice.
        repeat(2) {
            observable.subscribe(observerType.cast(Proxy.newProxyInstance(observerType.classLoader, arrayOf(observerType)) { _, method, _ ->
                calls.add(method.name to Thread.currentThread())
                null
            }))
        }
        val events = observerType.methods.map { it.name }.sorted()

        // method.invoke on the observable needs it to implement observerType itself, so each event
        // is raised exactly as a caller of the observer interface would raise it.
        observerType.methods.forEach { method -> method.invoke(observable, *method.parameterTypes.map { argument(it) }.toTypedArray()) }
        // Waiting on an empty task lets the relayed calls queued ahead of it finish before the
        // checks.
        coreAV.executor.submit {}.get()
        // Sorting both sides makes the check ignore order. With events a and b, the expected list
        // is a, a, b, b.
        assertEquals(events.flatMap { listOf(it, it) }, calls.map { it.first }.sorted())
        assertEquals(setOf(executorThread), calls.map { it.second }.toSet())
    }

    @Test
    fun roomEventsReachEachObserverOnTheCoreExecutor() = relaysEveryEvent(RoomObservable(), RoomObserver::class.java)

    @Test
    fun publisherEventsReachEachObserverOnTheCoreExecutor() = relaysEveryEvent(PublisherObservable(), PublisherObserver::class.java)

    @Test
    fun subscriberEventsReachEachObserverOnTheCoreExecutor() = relaysEveryEvent(SubscriberObservable(), SubscriberObserver::class.java)
}
