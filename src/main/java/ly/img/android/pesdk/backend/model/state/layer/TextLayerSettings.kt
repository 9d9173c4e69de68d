/*
 * Holds the editable state of one text sticker layer. This state covers position, rotation, text
 * size, width, mirroring, the text config and a color matrix built from an ink or tint color. Most
 * values are ImglySettings.ValueImp delegates with a default and a revert strategy. Setters write
 * these values and then dispatch string events from Event, usually followed by PLACEMENT_INVALID.
 * setPosition clamps the text size to the companion's MIN/MAX range and rescales the width by the
 * same ratio. createLayer builds a TextGlLayer over this object, and CREATOR rebuilds instances
 * from a Parcel.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.clamp

/**
 * This is a settings class for a sticker text element.
 */
open class TextLayerSettings : SpriteLayerSettings {

    private var stickerRotationValue: Float by ImglySettings.ValueImp<Float>(
        this, 0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )

    private var stickerXValue: Double by ImglySettings.ValueImp<Double>(
        this, .5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )
    private var stickerYValue: Double by ImglySettings.ValueImp<Double>(
        this, .5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )

    private var stickerTextSizeValue: Double by ImglySettings.ValueImp<Double>(
        this, 0.05, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )
    /**
     * Width starts at -1.0. The four-argument setPosition only multiplies the current value by a
     * ratio, so the width stays negative until a width is assigned.
     */
    private var stickerWidthValue: Double by ImglySettings.ValueImp<Double>(
        this, -1.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )

    private var horizontalMirrored: Boolean by ImglySettings.ValueImp<Boolean>(
        this, false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )

    /**
     * Defaults to null, and only this delegate lists an event (CONFIG) in its constructor
     * arguments.
     */
    private var stickerConfigValue: TextStickerConfig? by ImglySettings.ValueImp<TextStickerConfig?>(
        this, null, TextStickerConfig::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf(TextLayerSettings.Event.CONFIG),
        null, null, null, null, null
    )

    /**
     * The getter uses !!, so reading before a config is assigned throws. The public constructor
     * assigns one, but the Parcel constructor here only calls super(parcel).
     */
    var stickerConfig: TextStickerConfig
        get() = stickerConfigValue!!
        set(value) {
            stickerConfigValue = value
        }

    // Sticker Colors
    private var colorMatrixValue: ColorMatrix? by ImglySettings.ValueImp<ColorMatrix?>(
        this, null, null, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )
    private var tintColorValue: Int by ImglySettings.ValueImp<Int>(
        this, 0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )
    private var inkColorValue: Int by ImglySettings.ValueImp<Int>(
        this, 0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )

    /**
     * A plain field rather than a ValueImp delegate, unlike the other state in this class.
     */
    private var inEditModeValue: Boolean = false

    override var isInEditMode: Boolean
        get() = inEditModeValue
        set(value) {
            inEditModeValue = value
            // Dispatched on every assignment, even when the value is unchanged.
            dispatchEvent(TextLayerSettings.Event.EDIT_MODE)
        }

    /**
     * Stays false until either setPosition runs. This lets callers tell the default 0.5, 0.5
     * position apart from one that was chosen.
     */
    private var hasInitialPosition: Boolean by ImglySettings.ValueImp<Boolean>(
        this, false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf(),
        null, null, null, null, null
    )


    // Sticker Color Operations
    fun setStickerInk(color: Int) {
        // Ink and tint both write the single shared color matrix, so whichever was set last
        // decides the rendering, while both color fields keep their values.
        inkColorValue = color

        // For a non-transparent ink, each channel is multiplied by its fraction of the ink.
        // Example: 0xFF808080 scales the grey r, g and b by 128/255 ≈ 0.502 and alpha by 1.
        if (color == Color.TRANSPARENT) setColorMatrix(null)
        else {
            // Removes any colour from the bitmap and makes it a greyscale image
            val colorMatrix = ColorMatrix()
            colorMatrix.setSaturation(0f)
            // Sets the intensity (alpha channel) of the colour on top of the greyscale image
            colorMatrix.postConcat(
                ColorMatrix(
                    floatArrayOf(
                        Color.red(color) / 255f, 0f, 0f, 0f, 0f,
                        0f, Color.green(color) / 255f, 0f, 0f, 0f,
                        0f, 0f, Color.blue(color) / 255f, 0f, 0f,
                        0f, 0f, 0f, Color.alpha(color) / 255f, 0f
                    )
                )
            )

            setColorMatrix(colorMatrix)
        }
    }

    /**
     * Unlike ink, tint discards the brightness of the source. The RGB multipliers are zero and the
     * colour comes entirely from the offsets, so every pixel takes the exact tint color.
     */
    fun setStickerTint(color: Int) {
        tintColorValue = color

        if (color == Color.TRANSPARENT) {
            setColorMatrix(null)
            return
        }

        // The values are not divided by 255 because the offset column of an Android ColorMatrix
        // works in 0–255 units. Example: tint 0xFFFF0000 turns every pixel into (255, 0, 0) with
        // its own alpha times 1.
        val r = Color.red(color).toFloat()
        val g = Color.green(color).toFloat()
        val b = Color.blue(color).toFloat()
        val a = Color.alpha(color) / 255f

        // Removes any colour from the bitmap and makes it a greyscale image
        val colorMatrix = ColorMatrix()
        colorMatrix.setSaturation(0f)
        // Shifts the greyscale image to be in the target color and removes any
        // greyscale level from the bitmap.
        colorMatrix.postConcat(
            ColorMatrix(
                floatArrayOf(
                    // r g b a o
                     0f,  0f, 0f, 0f, r,
                     0f,  0f, 0f, 0f, g,
                     0f,  0f, 0f, 0f, b,
                     0f,  0f, 0f, a, 0f
                )
            )
        )

        setColorMatrix(colorMatrix)
    }

    val tintColor: Int
        get() = tintColorValue

    val inkColor: Int
        get() = inkColorValue


    @Keep
    constructor(stickerConfig: TextStickerConfig) : super() {
        this.stickerConfig = stickerConfig
    }

    protected constructor(parcel: Parcel) : super(parcel)


    fun getStickerX(): Double {
        return stickerXValue
    }

    fun getStickerY(): Double {
        return stickerYValue
    }

    fun hasInitialPosition() = hasInitialPosition

    fun getStickerTextSize(): Double {
        // The value is clamped on read too. Example: a stored 2.0 is returned as 1.5 with the
        // default bounds.
        return MathUtils.clamp(stickerTextSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
    }

    fun getStickerRotation(): Float {
        return stickerRotationValue
    }

    override fun setStickerRotation(stickerRotation: Float): TextLayerSettings {
        stickerRotationValue = stickerRotation

        dispatchEvent(TextLayerSettings.Event.POSITION)
        dispatchEvent(TextLayerSettings.Event.PLACEMENT_INVALID)

        return this
    }

    override fun setPosition(
        x: Double,
        y: Double,
        angle: Float,
        textSize: Double
    ): TextLayerSettings {
        hasInitialPosition = true
        stickerXValue = x
        stickerYValue = y
        stickerRotationValue = angle

        // The size is only written and TEXT_SIZE is only sent when the request differs from the
        // stored value. The comparison is against the unclamped request, so a repeated
        // out-of-range size is clamped again but gives the same result.
        if (stickerTextSizeValue != textSize) {
            stickerTextSizeValue = MathUtils.clamp(textSize, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
            dispatchEvent(Event.TEXT_SIZE)
        }
        // The ratio measures how far clamping moved the size. Example: textSize 3.0 is stored as
        // 1.5, giving a ratio of 0.5 and halving the width. In-range sizes give a ratio of 1.
        val limitCorrectionRatio = stickerTextSizeValue / textSize
        stickerWidthValue *= limitCorrectionRatio

        dispatchEvent(TextLayerSettings.Event.POSITION)
        dispatchEvent(TextLayerSettings.Event.PLACEMENT_INVALID)

        return this
    }

    fun setPosition(
        x: Double,
        y: Double,
        angle: Float,
        textSize: Double,
        stickerWidth: Double
    ): TextLayerSettings {
        hasInitialPosition = true
        stickerXValue = x
        stickerYValue = y
        stickerRotationValue = angle

        if (stickerTextSizeValue != textSize) {
            stickerTextSizeValue = clamp(textSize, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
            dispatchEvent(Event.TEXT_SIZE)
        }
        val limitCorrectionRatio = stickerTextSizeValue / textSize
        // Here the width is taken from the argument rather than the old value, but the same clamp
        // ratio keeps it in proportion to the stored size. Because the width is replaced,
        // BOUNDING_BOX is also sent.
        stickerWidthValue = stickerWidth * limitCorrectionRatio

        dispatchEvent(TextLayerSettings.Event.POSITION)
        dispatchEvent(TextLayerSettings.Event.BOUNDING_BOX)
        dispatchEvent(TextLayerSettings.Event.PLACEMENT_INVALID)

        return this
    }

    var stickerWidth: Double
        get() = stickerWidthValue
        set(stickerWidth) {
            // Unlike setPosition, this setter applies no clamp ratio and sends no POSITION event.
            stickerWidthValue = stickerWidth

            dispatchEvent(TextLayerSettings.Event.BOUNDING_BOX)
            dispatchEvent(TextLayerSettings.Event.PLACEMENT_INVALID)
        }

    @ImglyEvents
    object Event {
        private const val CLASS = "TextLayerSettings"

        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
        const val CONFIG = "$CLASS.CONFIG"
        const val POSITION = "$CLASS.POSITION"
        const val TEXT_SIZE = "$CLASS.TEXT_SIZE"
        const val EDIT_MODE = "$CLASS.EDIT_MODE"
        const val COLOR_FILTER = "$CLASS.COLOR_FILTER"
        const val FLIP_VERTICAL = "$CLASS.FLIP_VERTICAL"
        const val FLIP_HORIZONTAL = "$CLASS.FLIP_HORIZONTAL"
        const val PLACEMENT_INVALID = "$CLASS.PLACEMENT_INVALID"
        const val BOUNDING_BOX = "$CLASS.BOUNDING_BOX"
    }

    /**
     * Forces a redraw of the text
     */
    fun refreshConfig() {
        // Sends CONFIG without assigning anything. This matters after the existing config object
        // was changed in place, because then no setter has run.
        dispatchEvent(TextLayerSettings.Event.CONFIG)
    }

    override fun flipVertical(): TextLayerSettings {
        // Rotating by 180 degrees and mirroring horizontally together give a vertical flip.
        // Example: 270 becomes 450 % 360 = 90, and -90 becomes 90.
        stickerRotationValue = (stickerRotationValue + 180) % 360

        horizontalMirrored = !isHorizontalFlipped

        dispatchEvent(TextLayerSettings.Event.FLIP_VERTICAL)
        dispatchEvent(TextLayerSettings.Event.PLACEMENT_INVALID)

        return this
    }

    override fun flipHorizontal(): TextLayerSettings {
        horizontalMirrored = !isHorizontalFlipped

        dispatchEvent(TextLayerSettings.Event.FLIP_HORIZONTAL)
        dispatchEvent(TextLayerSettings.Event.PLACEMENT_INVALID)

        return this
    }

    val isHorizontalFlipped
        get() = horizontalMirrored

    override val isSingleton: Boolean
        get() = false

    override fun setColorMatrix(filter: ColorMatrix?): TextLayerSettings {
        colorMatrixValue = filter
        dispatchEvent(TextLayerSettings.Event.COLOR_FILTER)
        return this
    }

    override fun getColorMatrix(): ColorMatrix {
        // Lazily stores an identity ColorMatrix, so a cleared filter reads back as identity and is
        // non-null from then on. This path dispatches no COLOR_FILTER event.
        if (colorMatrixValue == null) colorMatrixValue = ColorMatrix()
        return colorMatrixValue!!
    }

    override fun hasNonDefaults(): Boolean {
        // Always reports non-default state, whatever the field values are.
        return true
    }

    override val layerToolId: String
        get() = "imgly_tool_text_options"

    // Fixed canvas mode flags of a text layer
    override fun layerCanvasMode(): Int {
        // A constant for every text layer; it does not depend on any of the state above.
        return 12
    }

    companion object {
        /**
         * These bounds are mutable static fields, so changing them affects the clamping in every
         * instance, both on read and in setPosition.
         */
        @JvmField
        var MIN_STICKER_SCALING = 0.01
        @JvmField
        var MAX_STICKER_SCALING = 1.5

        @JvmField
        val CREATOR: Parcelable.Creator<TextLayerSettings> = object : Parcelable.Creator<TextLayerSettings> {
            override fun createFromParcel(source: Parcel): TextLayerSettings {
                return TextLayerSettings(source)
            }

            override fun newArray(size: Int): Array<TextLayerSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun createLayer(): TextGlLayer {
        // Throws if no settings handler is attached yet, because of the !!.
        return TextGlLayer(getSettingsHandler()!!, this)
    }

    val scaleDownFactor: Float
        get() {
            return 1f
        }

    /**
     * The layer is allowed only when the TEXT feature is present.
     */
    final override fun isAllowedWithLicensed() = hasFeature(Feature.TEXT)

    public override fun clone(): Any {
        // Made public but delegates unchanged to the superclass copy.
        return super.clone()
    }
}
