/*
 * Holds one point, with a width, height, rotation and radius, in image pixels. It converts these
 * to and from destination values through a stored matrix and its inverse. updateTransformation
 * must come first: it copies the matrix, inverts it, takes one scale and one angle from it, and
 * stores the image size that relative values use. Setters always store source values, so
 * destination values are computed on each read and follow a changed transformation.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.recycleChain
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A position with width, height, rotation and radius in the source (image pixels) and in the destination,
 * which is the source mapped by the transformation given to [updateTransformation].
 * Relative values are x over the image width, y over the image height and sizes over the image's short side.
 */
class TransformedVector : Recyclable {
    override var alsoRecyclable: Recyclable? = null

    private val transformation = Matrix()
    private val inverted = Matrix()
    private val point = FloatArray(2)
    private var scale = 1f
    private var angle = 0f
    private var imageWidth = 1
    private var imageHeight = 1
    private val shortSide get() = min(imageWidth, imageHeight).toFloat()

    var sourcePositionX = 0f
        private set
    var sourcePositionY = 0f
        private set
    var sourceWidth = 0f
        private set
    var sourceHeight = 0f
        private set
    var sourceRotation = 0f
        private set
    private var sourceRadius = 0f

    fun updateTransformation(transformation: Matrix?, imageWidth: Int, imageHeight: Int) {
        if (transformation == null) this.transformation.reset() else this.transformation.set(transformation)
        // inverted maps destination points back to the source for setDestinationPosition.
        this.transformation.invert(inverted)
        val values = FloatArray(9).also { this.transformation.getValues(it) }
        // Scale and angle come from the first column: a 90-degree rotation with scale 2 has
        // MSCALE_X 0 and MSKEW_Y 2, giving scale 2 and angle 90; a null transformation gives 1 and
        // 0.
        scale = sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y])
        angle = Math.toDegrees(atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]).toDouble()).toFloat()
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight
    }

    /**
     * With a 1200 x 800 image, arguments (0.5, 0.5, 0.25, 0.25) give the source point (600, 400)
     * and a size of 200 x 200.
     */
    fun setRelativeSource(x: Double, y: Double, width: Double, height: Double, rotation: Float) {
        setSource((x * imageWidth).toFloat(), (y * imageHeight).toFloat())
        sourceWidth = (width * shortSide).toFloat()
        sourceHeight = (height * shortSide).toFloat()
        sourceRotation = rotation
    }

    fun setSource(x: Float, y: Float) {
        sourcePositionX = x
        sourcePositionY = y
    }

    /**
     * Mapped on each read, so both values follow the current transformation and source point.
     */
    val destinationPositionX get() = mapped(transformation, sourcePositionX, sourcePositionY)[0]
    val destinationPositionY get() = mapped(transformation, sourcePositionX, sourcePositionY)[1]

    var destinationWidth
        get() = sourceWidth * scale
        set(value) {
            // Destination sizes are stored in source units by dividing by scale.
            sourceWidth = value / scale
        }
    var destinationHeight
        get() = sourceHeight * scale
        set(value) {
            sourceHeight = value / scale
        }
    var destinationRotation
        get() = sourceRotation + angle
        set(value) {
            sourceRotation = value - angle
        }
    val destinationRadius get() = sourceRadius * scale

    fun setDestination(x: Float, y: Float, width: Float = destinationWidth, height: Float = destinationHeight, rotation: Float = destinationRotation) {
        setDestinationPosition(x, y)
        destinationWidth = width
        destinationHeight = height
        destinationRotation = rotation
    }

    fun setDestinationPosition(x: Float, y: Float) {
        mapped(inverted, x, y).let { setSource(it[0], it[1]) }
    }

    /**
     * The offset is added in destination units and mapped back, so a screen drag moves the source
     * by the drag as seen through the inverse.
     */
    fun setDestinationPositionOffset(dx: Float, dy: Float) = setDestinationPosition(destinationPositionX + dx, destinationPositionY + dy)

    fun setDestinationRadius(radius: Float) {
        sourceRadius = radius / scale
    }

    fun setSourceRadius(radius: Float) {
        sourceRadius = radius
    }

    val relativeSourcePositionX get() = sourcePositionX.toDouble() / imageWidth
    val relativeSourcePositionY get() = sourcePositionY.toDouble() / imageHeight
    val relativeSourceWidthShortSide get() = sourceWidth.toDouble() / shortSide
    val relativeSourceHeightShortSide get() = sourceHeight.toDouble() / shortSide
    var relativeSourceRadiusShortSide
        get() = sourceRadius.toDouble() / shortSide
        set(value) {
            sourceRadius = (value * shortSide).toFloat()
        }

    /**
     * Returns the shared point array, which the next call overwrites, so callers read it at once.
     */
    private fun mapped(matrix: Matrix, x: Float, y: Float) = point.also {
        it[0] = x
        it[1] = y
        matrix.mapPoints(it)
    }

    override fun recycle() = recycleChain()

    companion object {
        // Makes a new instance on every call rather than taking one from a pool.
        @JvmStatic
        fun obtain() = TransformedVector()
    }
}
