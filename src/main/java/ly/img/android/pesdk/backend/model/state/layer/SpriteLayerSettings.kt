/*
 * Declares what the settings of every sprite layer must offer: edit mode, the tool id, rotation,
 * position, flips, a colour matrix, a canvas mode, and creation of the GlLayer for them. The
 * parcel constructor passes the parcel on to ImglySettings, which restores the stored values.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.ColorMatrix
import android.os.Parcel
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The settings of a layer that shows a sprite.
 */
abstract class SpriteLayerSettings : ImglySettings {
    constructor() : super()

    constructor(parcel: Parcel) : super(parcel)

    abstract var isInEditMode: Boolean

    abstract val layerToolId: String

    abstract fun setStickerRotation(stickerRotation: Float): SpriteLayerSettings

    abstract fun setPosition(x: Double, y: Double, angle: Float, textSize: Double): SpriteLayerSettings

    abstract fun flipVertical(): SpriteLayerSettings

    abstract fun flipHorizontal(): SpriteLayerSettings

    abstract fun setColorMatrix(filter: ColorMatrix?): SpriteLayerSettings

    abstract fun getColorMatrix(): ColorMatrix

    abstract fun layerCanvasMode(): Int

    /**
     * Makes the GL layer for these settings.
     */
    abstract fun createLayer(): GlLayer
}
