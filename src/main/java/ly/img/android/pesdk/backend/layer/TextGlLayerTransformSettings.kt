/*
 * When invoked, it fetches the TransformSettings model from the bound state handler and returns it
 * as a StateObservable.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class TextGlLayerTransformSettings(val bindable: StateHandlerBindable) : () -> StateObservable {
    override fun invoke(): StateObservable = bindable.stateHandler.getStateModel(TransformSettings::class.java)
}
