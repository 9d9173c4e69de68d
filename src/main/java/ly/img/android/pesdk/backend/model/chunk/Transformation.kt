/*
 * An android Matrix that can join the same recycle chains as MultiRect, plus a helper that maps
 * four points onto four points.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

class Transformation : Matrix(), Recyclable {
    override var alsoRecyclable: Recyclable? = null

    /**
     * Maps the four corner points of [src] onto those of [dst] (x, y pairs).
     */
    fun setToCordsMapping(src: FloatArray, dst: FloatArray) {
        // With four point pairs, setPolyToPoly builds a full perspective matrix.
        setPolyToPoly(src, 0, dst, 0, 4)
    }

    override fun recycle() = recycleChain()

    companion object {
        @JvmStatic
        fun obtain() = Transformation()

        @JvmStatic
        fun obtainIn(recycler: RecyclerMark) = recycler.chain(obtain())
    }
}
