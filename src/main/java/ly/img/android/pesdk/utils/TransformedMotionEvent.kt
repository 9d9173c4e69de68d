/*
 * Tracks up to two pointers of a gesture and turns them into the move, scale and rotation since
 * the last pointer change. At each down or pointer-up, set picks which pointer ids fill the two
 * slots and copies their positions into start. Every event then updates current from those ids.
 * ScreenEvent exposes the positions and an optional fixed centre that replaces the second point.
 * It also builds a TransformDifference from copies of start and current.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.recycleChain
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The pointers of one gesture in screen coordinates. The host creates one per gesture and
 * passes each [MotionEvent] of it to [set].
 */
class TransformedMotionEvent {
    private val ids = IntArray(2)
    /** Pointer 0 and pointer 1 (pointer 0 again while only one is down) as x, y, x, y. */
    private val start = FloatArray(4)
    private val current = FloatArray(4)
    private val fixedCenter = FloatArray(2)
    private var hasFixedCenter = false

    /** A pointer went down or up: the start positions are taken anew from this event. */
    var isCheckpoint = false
        private set
    /** The gesture ends (last pointer up or cancel). */
    var isRelease = false
        private set
    /** The pointers still down. */
    var pointerCount = 0
        private set
    val screenEvent = ScreenEvent()

    /** Takes the next event of the gesture and returns this object. */
    fun set(event: MotionEvent): TransformedMotionEvent {
        val action = event.actionMasked
        // Index of the pointer leaving with this event, or -1 for other actions; it is left out of
        // the new slots and of pointerCount.
        val lifted = if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        // ACTION_UP is not a checkpoint: the gesture ends and start is kept.
        isCheckpoint = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
        isRelease = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
        pointerCount = event.pointerCount - if (lifted >= 0) 1 else 0
        if (isCheckpoint) {
            hasFixedCenter = false
            var slot = 0
            // The first two pointers that stay down fill the slots in index order, and a third is
            // ignored; with only one left, both slots hold its id.
            for (i in 0 until event.pointerCount) if (i != lifted && slot < 2) ids[slot++] = event.getPointerId(i)
            if (slot == 1) ids[1] = ids[0]
        }
        for (slot in 0..1) {
            // An id not found in this event leaves that slot at its last position.
            val index = event.findPointerIndex(ids[slot])
            if (index >= 0) {
                current[slot * 2] = event.getX(index)
                current[slot * 2 + 1] = event.getY(index)
            }
        }
        // Right after a checkpoint, start equals current, so the difference begins at zero.
        if (isCheckpoint) current.copyInto(start)
        return this
    }

    /** True if the pointer, mapped by the inverse of [matrix], lies in [rect]. */
    fun isPositionHitting(index: Int, rect: RectF, matrix: Matrix): Boolean {
        val inverse = Matrix()
        // A matrix that cannot be inverted counts as no hit.
        if (!matrix.invert(inverse)) return false
        val point = screenEvent.getPosition(index)
        inverse.mapPoints(point)
        return rect.contains(point[0], point[1])
    }

    inner class ScreenEvent {
        /** The position (x, y) of pointer 0 or 1. */
        fun getPosition(index: Int) = floatArrayOf(current[index * 2], current[index * 2 + 1])

        /** From now on until the next checkpoint, pointer 0 scales and rotates about this point. */
        fun setFixedCenterPoint(x: Float, y: Float) {
            fixedCenter[0] = x
            fixedCenter[1] = y
            hasFixedCenter = true
        }

        fun obtainTransformDifference(): TransformDifference {
            val s = start.copyOf()
            val c = current.copyOf()
            if (hasFixedCenter) {
                // Copied into both arrays, the centre stays still, so scale and angle measure
                // pointer 0 about it.
                fixedCenter.copyInto(s, 2)
                fixedCenter.copyInto(c, 2)
            }
            return TransformDifference(s, c, hasFixedCenter)
        }
    }
}

/**
 * The change since the last checkpoint of the line from pointer 0 to the second point
 * (pointer 1, the fixed centre, or pointer 0 itself); [start] and [current] hold both as x, y, x, y.
 */
class TransformDifference internal constructor(
    internal val start: FloatArray,
    internal val current: FloatArray,
    isFixedCenter: Boolean
) : Recyclable {
    override var alsoRecyclable: Recyclable? = null
    /**
     * Movement of the midpoint of both points: pointers moving from (0, 0) and (20, 0) to (10, 4)
     * and (30, 4) give xDiff 10 and yDiff 4.
     */
    val xDiff = if (isFixedCenter) 0f else (current[0] + current[2] - start[0] - start[2]) / 2
    val yDiff = if (isFixedCenter) 0f else (current[1] + current[3] - start[1] - start[3]) / 2
    val distance = hypot(current[2] - current[0], current[3] - current[1])
    /**
     * A zero start length, as when both slots hold one pointer, gives scale 1. For angleDiff, the
     * raw difference lies in -360..360 degrees, and adding 540 keeps it positive before the %: 350
     * becomes 890 % 360 - 180 = -10.
     */
    val scale = hypot(start[2] - start[0], start[3] - start[1]).let { if (it > 0f) distance / it else 1f }
    /** Degrees, in -180..180. */
    val angleDiff = ((atan2(current[3] - current[1], current[2] - current[0]) -
        atan2(start[3] - start[1], start[2] - start[0])) * (180f / PI.toFloat()) + 540f) % 360f - 180f

    override fun recycle() = recycleChain()
}

/** How far pointer 0 moved along the unit direction from the fixed centre towards (x, y). */
fun TransformDifference.orthogonalDistanceTo(x: Float, y: Float): Float {
    val dx = x - start[2]
    val dy = y - start[3]
    val length = hypot(dx, dy)
    // Projects pointer 0's movement onto that direction: a centre at (0, 0), a target at (3, 4)
    // and a move of (5, 0) give 15 / 5 = 3; a target on the centre gives 0.
    return if (length > 0f) ((current[0] - start[0]) * dx + (current[1] - start[1]) * dy) / length else 0f
}
