/*
 * A RectF that can join a recycle chain. It adds settable width and height, helpers for margins
 * and for scaling about the centre, and an export of its corners in the strip order that
 * GlLayerRect maps into GL coordinates.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

open class MultiRect : RectF(), Recyclable {
    override var alsoRecyclable: Recyclable? = null

    /**
     * Setting the width moves the right edge.
     */
    var width: Float
        get() = width()
        set(value) {
            right = left + value
        }

    /**
     * Setting the height moves the bottom edge.
     */
    var height: Float
        get() = height()
        set(value) {
            bottom = top + value
        }

    /**
     * Pushes each side outwards by margin; a negative margin shrinks the rect.
     */
    fun addMargin(margin: Float) {
        left -= margin
        top -= margin
        right += margin
        bottom += margin
    }

    /**
     * Scales the size about the centre.
     */
    fun scaleSize(factor: Float) {
        // Example: left 0, right 10 and factor 2 give left -5 and right 15.
        val cx = centerX()
        val cy = centerY()
        set(cx + (left - cx) * factor, cy + (top - cy) * factor, cx + (right - cx) * factor, cy + (bottom - cy) * factor)
    }

    /**
     * Writes the corners in the order left-top, left-bottom, right-top, right-bottom.
     */
    fun getEdges(edges: FloatArray): FloatArray {
        edges[0] = left; edges[1] = top
        edges[2] = left; edges[3] = bottom
        edges[4] = right; edges[5] = top
        edges[6] = right; edges[7] = bottom
        return edges
    }

    /**
     * Passes recycling on to the chain behind this rect; obtain makes a new rect on every call.
     */
    override fun recycle() = recycleChain()

    companion object {
        @JvmStatic
        fun obtain() = MultiRect()

        // Appends the new rect to the recycler's chain, so recycling the mark releases it too.
        @JvmStatic
        fun obtainIn(recycler: RecyclerMark) = recycler.chain(obtain())
    }
}
