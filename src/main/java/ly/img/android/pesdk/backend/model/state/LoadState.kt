/*
 * Holds the source image size that EditorShowState and TransformSettings read; it is 0x0 until the
 * host sets it.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The size of the loaded source image; the host sets it when an image is loaded.
 */
class LoadState : StateObservable() {
    var sourceSize = ImageSize(0, 0)
}
