/*
 * When invoked, it fetches the LoadState model from the bound state handler and returns it as a
 * StateObservable.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class TextGlLayerLoadState(val bindable: StateHandlerBindable) : () -> StateObservable {
    override fun invoke(): StateObservable = bindable.stateHandler.getStateModel(LoadState::class.java)
}
