/*
 * Gives a type a StateHandler and a lazy delegate that resolves a state model from it on first
 * read.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface StateHandlerBindable {
    val stateHandler: StateHandler
}

/**
 * A lazy delegate that resolves the state model [T] from the bound state handler.
 */
inline fun <reified T : StateObservable> StateHandlerBindable.stateHandlerResolve() = lazy { stateHandler.getStateModel(T::class.java) }
