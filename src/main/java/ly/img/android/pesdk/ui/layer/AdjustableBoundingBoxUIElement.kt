/*
 * Keeps a rotated box's centre, size and rotation in image coordinates and derives the five handle
 * positions from them. It maps those positions to the screen through a world matrix for hit tests
 * and drawing. setPos, setRotation and setSize each recompute all handles at once, so the elements
 * always match the last values set. setWorldTransformation only copies the matrix, which
 * screenPoints applies on every read.
 */
package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.math.hypot

/**
 * A rotated box in world (image) coordinates with four corner handles (ids 0..3, clockwise from
 * left-top) and a width handle [ELEMENT_ADJUST] on the middle of the right edge, drawn on screen
 * through the world transformation.
 */
class AdjustableBoundingBoxUIElement {
    companion object {
        const val ELEMENT_ADJUST = 4
        private const val TOUCH_RADIUS_IN_DP = 24f
        /** Handle positions in units of half the width and height, in the order of the ids. */
        private val LOCAL = floatArrayOf(-1f, -1f, 1f, -1f, 1f, 1f, -1f, 1f, 1f, 0f)
    }

    /**
     * System density, which turns the dp touch radius, stroke widths and handle radii into pixels.
     */
    private val density = Resources.getSystem().displayMetrics.density
    /**
     * Indexed by id, so elements[id] is the handle with that id.
     */
    private val elements = List(5) { EdgeUIElement(it) }
    private val worldTransformation = Matrix()
    private val boxMatrix = Matrix()
    private var x = 0f
    private var y = 0f
    private var rotation = 0f
    private var width = 0f
    private var height = 0f
    private val path = Path()
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x80000000.toInt() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    fun setWorldTransformation(transformation: Matrix) = worldTransformation.set(transformation)

    fun setPos(x: Float, y: Float) {
        this.x = x
        this.y = y
        updateElements()
    }

    /** Degrees. */
    fun setRotation(rotation: Float) {
        this.rotation = rotation
        updateElements()
    }

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        updateElements()
    }

    private fun updateElements() {
        // Scales LOCAL by half the width at even indices and half the height at odd ones, rotates
        // about the origin and then moves to (x, y), so (x, y) is the box centre. With width 200,
        // height 100, position (500, 300) and no rotation, handle 0 lands at (400, 250) and the
        // adjust handle at (600, 300).
        val points = FloatArray(LOCAL.size) { LOCAL[it] * (if (it % 2 == 0) width else height) / 2 }
        boxMatrix.setRotate(rotation)
        boxMatrix.postTranslate(x, y)
        boxMatrix.mapPoints(points)
        elements.forEach { it.worldX = points[it.id * 2]; it.worldY = points[it.id * 2 + 1] }
    }

    /** The handle positions on screen, in the order of the ids. */
    private fun screenPoints() = FloatArray(elements.size * 2) {
        elements[it / 2].let { e -> if (it % 2 == 0) e.worldX else e.worldY }
    }.also { worldTransformation.mapPoints(it) }

    /** The handle within the touch radius of [screenPos], the nearest one; the adjust handle wins ties. */
    fun getTouchedElement(screenPos: FloatArray): EdgeUIElement? {
        val points = screenPoints()
        var best: EdgeUIElement? = null
        // The limit starts at the touch radius in pixels, for example 72 at density 3.
        var bestDistance = TOUCH_RADIUS_IN_DP * density
        // A handle exactly on the radius is taken only while none has been found; after that the
        // strict < keeps the earlier id when distances are equal.
        for (id in listOf(ELEMENT_ADJUST, 0, 1, 2, 3)) {
            val distance = hypot(points[id * 2] - screenPos[0], points[id * 2 + 1] - screenPos[1])
            if (distance < bestDistance || (best == null && distance == bestDistance)) {
                best = elements[id]
                bestDistance = distance
            }
        }
        return best
    }

    /** A vector from world (image) to screen coordinates; the caller recycles it. */
    fun obtainLocalToWorldTransformedVector(): TransformedVector =
        TransformedVector.obtain().also { it.updateTransformation(worldTransformation, 1, 1) }

    /** Draws the outline and the handles: white over a thin dark shadow. */
    fun draw(canvas: Canvas) {
        val points = screenPoints()
        path.reset()
        path.moveTo(points[0], points[1])
        // The outline joins only the four corners; the adjust handle lies on the right edge and is
        // drawn only as a circle.
        for (i in 1..3) path.lineTo(points[i * 2], points[i * 2 + 1])
        path.close()
        // Both paints serve first the stroke pass and then the fill pass, so their style is set
        // before each pass.
        shadowPaint.style = Paint.Style.STROKE
        shadowPaint.strokeWidth = 3f * density
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f * density
        canvas.drawPath(path, shadowPaint)
        canvas.drawPath(path, paint)
        shadowPaint.style = Paint.Style.FILL
        paint.style = Paint.Style.FILL
        elements.forEach {
            val radius = it.radiusInDp * density
            // The shadow circle is 1 dp larger, leaving a dark ring around each white handle.
            canvas.drawCircle(points[it.id * 2], points[it.id * 2 + 1], radius + density, shadowPaint)
            canvas.drawCircle(points[it.id * 2], points[it.id * 2 + 1], radius, paint)
        }
    }
}
