/*
 * Snaps a sprite on screen while it is dragged or rotated. The from-snap-system methods take the
 * raw centre or rotation, return the snapped value and remember the shift they applied; the
 * to-snap-system methods subtract that shift again, so a gesture keeps working on unsnapped
 * values. Each from-mapping also records the guide it snapped to, or NaN for none, which
 * drawSnappingGuides reads. reset clears all of this between gestures.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Snaps a sprite's position to guide lines of the visible image (its padded edges and centre lines)
 * and its rotation to the given snap points, and draws the guides that are snapped at the moment.
 */
class SnappingHelper(
    snapRangeInDp: Float,
    private val paddingLeft: Float,
    private val paddingTop: Float,
    private val paddingRight: Float,
    private val paddingBottom: Float,
    private val snapToHorizontalCenter: Boolean,
    private val snapToVerticalCenter: Boolean,
    private val sortedRotationSnapPoints: FloatArray,
    stateHandler: StateHandler
) {
    private val density = stateHandler.context.resources.displayMetrics.density
    /**
     * Example: 8 dp at density 2.5 gives a range of 20 pixels.
     */
    private val snapRange = snapRangeInDp * density

    /** Position shift applied by the last from-mapping, in screen pixels. */
    var appliedOffsetX = 0f
        private set
    var appliedOffsetY = 0f
        private set
    private var appliedRotationOffset = 0f

    /** The snapped line coordinates, NaN when not snapped. */
    private var snappedLineX = Float.NaN
    private var snappedLineY = Float.NaN
    private var isRotationSnapped = false

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = Color.argb(128, 0, 0, 0)
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
        color = Color.WHITE
    }

    fun hasOffset() = appliedOffsetX != 0f || appliedOffsetY != 0f

    fun reset() {
        appliedOffsetX = 0f
        appliedOffsetY = 0f
        appliedRotationOffset = 0f
        snappedLineX = Float.NaN
        snappedLineY = Float.NaN
        isRotationSnapped = false
    }

    /** Returns the centre [pos] snapped to the centre, start or end line; the line (or NaN) goes to [line]. */
    private inline fun snap(pos: Float, half: Float, start: Float, center: Float, end: Float, useCenter: Boolean, line: (Float) -> Unit): Float = when {
        // The centre line is tested first, then the start edge, then the end edge, so the earlier
        // line wins when a sprite is close to several.
        useCenter && abs(pos - center) <= snapRange -> center.also(line)
        // pos is the sprite centre, so the edge tests use its near side: a centre at 110 with half
        // 50 has its left side at 60, which lies within a 20 pixel range of a start line at 50, so
        // the centre snaps to 100.
        abs(pos - half - start) <= snapRange -> start.also(line) + half
        abs(pos + half - end) <= snapRange -> end.also(line) - half
        else -> pos.also { line(Float.NaN) }
    }

    fun mapXFromSnapSystem(x: Float, visibleRect: RectF, spriteRect: RectF): Float {
        val width = visibleRect.width()
        val result = snap(x, spriteRect.width() / 2f, visibleRect.left + paddingLeft * width, visibleRect.centerX(),
            visibleRect.right - paddingRight * width, snapToVerticalCenter) { snappedLineX = it }
        // Stored so that mapXToSnapSystem can remove the shift again.
        appliedOffsetX = result - x
        return result
    }

    fun mapYFromSnapSystem(y: Float, visibleRect: RectF, spriteRect: RectF): Float {
        val height = visibleRect.height()
        val result = snap(y, spriteRect.height() / 2f, visibleRect.top + paddingTop * height, visibleRect.centerY(),
            visibleRect.bottom - paddingBottom * height, snapToHorizontalCenter) { snappedLineY = it }
        appliedOffsetY = result - y
        return result
    }

    fun mapXToSnapSystem(x: Float, visibleRect: RectF, spriteRect: RectF) = x - appliedOffsetX

    fun mapYToSnapSystem(y: Float, visibleRect: RectF, spriteRect: RectF) = y - appliedOffsetY

    /** Snaps [rotation] (degrees) to the nearest snap point within the snap range seen at [distance] pixels. */
    fun mapRotationFromSnapSystem(rotation: Float, distance: Float, isRotating: Boolean): Float {
        isRotationSnapped = false
        appliedRotationOffset = 0f
        if (!isRotating || distance <= 0f) return rotation
        // The snap range counts as an arc length at distance pixels from the centre and is turned
        // into an angle: 20 pixels at 200 is 0.1 rad, about 5.7 degrees.
        val snapAngle = Math.toDegrees((snapRange / distance).toDouble()).toFloat()
        // Brings any angle into 0..360 before the comparison with snap points; for example, -30
        // becomes 330.
        val normalised = ((rotation % 360f) + 360f) % 360f
        var best = Float.NaN
        for (point in sortedRotationSnapPoints) {
            // Keeps the nearest snap point in range; on a tie the earlier one stays, because only
            // a strictly smaller distance replaces it.
            if (abs(point - normalised) <= snapAngle && (best.isNaN() || abs(point - normalised) < abs(best - normalised))) best = point
        }
        if (best.isNaN()) return rotation
        isRotationSnapped = true
        // The offset is added to the raw rotation, so full turns are kept: 725 normalises to 5,
        // snaps to 0 and comes back as 720.
        appliedRotationOffset = best - normalised
        return rotation + appliedRotationOffset
    }

    fun mapRotationToSnapSystem(rotation: Float, distance: Float) = rotation - appliedRotationOffset

    /** Draws the guide lines that are snapped now. */
    fun drawSnappingGuides(canvas: Canvas, vector: TransformedVector, withOutRotation: RectF, withRotation: RectF, visibleRect: RectF) {
        // Each guide is drawn twice, first with the wide translucent shadow paint and then with
        // the thin white paint on top.
        for (paint in arrayOf(shadowPaint, linePaint)) {
            if (!snappedLineX.isNaN()) canvas.drawLine(snappedLineX, visibleRect.top, snappedLineX, visibleRect.bottom, paint)
            if (!snappedLineY.isNaN()) canvas.drawLine(visibleRect.left, snappedLineY, visibleRect.right, snappedLineY, paint)
            if (isRotationSnapped) {
                // The rotation guide passes through the sprite centre along its rotation and is as
                // long as the diagonal of the rotated bounds.
                val half = hypot(withRotation.width(), withRotation.height()) / 2f
                val angle = Math.toRadians(vector.destinationRotation.toDouble())
                val dx = (cos(angle) * half).toFloat()
                val dy = (sin(angle) * half).toFloat()
                val cx = vector.destinationPositionX
                val cy = vector.destinationPositionY
                canvas.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, paint)
            }
        }
    }
}
