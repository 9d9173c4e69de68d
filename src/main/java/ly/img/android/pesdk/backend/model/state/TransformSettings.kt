/*
 * Keeps the horizontal flip flag and maps the source image rect through a given transformation
 * into a new MultiRect.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

class TransformSettings : StateObservable() {
    private val loadState by stateHandlerResolve<LoadState>()

    var isHorizontalFlipped = false

    /**
     * The image rect mapped by the transformation.
     */
    fun obtainFitRect(transformation: Transformation): MultiRect = MultiRect.obtain().also {
        // With the default 0x0 source size, the result is an empty rect at the mapped origin.
        it.set(0f, 0f, loadState.sourceSize.width.toFloat(), loadState.sourceSize.height.toFloat())
        transformation.mapRect(it)
    }
}
