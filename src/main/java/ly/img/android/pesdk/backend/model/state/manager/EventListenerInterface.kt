/*
 * Receives the event names that StateObservable.dispatchEvent sends.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface EventListenerInterface {
    fun onStateChangeEvent(event: String)
}
