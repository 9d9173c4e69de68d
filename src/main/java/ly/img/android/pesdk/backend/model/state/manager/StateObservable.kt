/*
 * Base of state models and settings: it records the StateHandler it is bound to, failing on access
 * before binding, and keeps the listeners that dispatchEvent calls in order.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The base of every state model and settings: it keeps the handler it is bound to and its callbacks.
 */
abstract class StateObservable : StateHandlerBindable {
    internal var boundHandler: StateHandler? = null
    /**
     * Copy-on-write, so a callback may add or remove listeners during a dispatch without
     * disturbing the loop.
     */
    internal var callbacks = CopyOnWriteArrayList<EventListenerInterface>()

    override val stateHandler: StateHandler
        get() = boundHandler ?: throw IllegalStateException("${javaClass.simpleName} is not bound to a StateHandler")

    fun addCallback(callback: EventListenerInterface) {
        callbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: EventListenerInterface) {
        callbacks.remove(callback)
    }

    /**
     * Calls each callback on the calling thread.
     */
    fun dispatchEvent(event: String) {
        callbacks.forEach { it.onStateChangeEvent(event) }
    }
}
