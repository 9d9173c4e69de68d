/*
 * Checks the geometry helpers. TransformedVector maps between relative source values, source
 * pixels and destination pixels under a transformation. MultiRect's size and margin edits and its
 * corner order are checked, along with RecyclerMark's chain recycling and the rebuild rule of the
 * SingletonReference delegate.
 */
package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeometryTest {
    @Test
    fun `the vector maps source to destination and the relative values back`() {
        val transformation = Transformation.obtain().apply { setScale(0.5f, 0.5f); postTranslate(40f, 60f) }
        // Relative widths, heights and radii are shares of the short side, which is 800 for a 1200
        // × 800 image.
        val vector = TransformedVector().apply { updateTransformation(transformation, 1200, 800) }
        vector.setRelativeSource(0.5, 0.5, 0.5, 0.05, 30f)
        // Source: 0.5 × 1200 = 600, 0.5 × 800 = 400, width 0.5 × 800 = 400 and height 0.05 × 800 =
        // 40; the destination halves these and adds 40, 60, giving 340, 260, 200 and 20, with the
        // rotation unchanged.
        assertArrayEquals(floatArrayOf(600f, 400f, 400f, 40f), floatArrayOf(vector.sourcePositionX, vector.sourcePositionY, vector.sourceWidth, vector.sourceHeight), 1e-3f)
        assertArrayEquals(
            floatArrayOf(340f, 260f, 200f, 20f, 30f),
            floatArrayOf(vector.destinationPositionX, vector.destinationPositionY, vector.destinationWidth, vector.destinationHeight, vector.destinationRotation), 1e-3f
        )
        vector.relativeSourceRadiusShortSide = 0.5
        // A radius of 0.5 × 800 = 400 source pixels becomes 200 once halved.
        assertEquals(200f, vector.destinationRadius, 1e-3f)

        vector.setDestination(100f, 160f, 80f, 10f, 45f)
        vector.setDestinationPositionOffset(20f, 0f)
        // The offset moves x to 120. Back in source pixels, (120 − 40) / 0.5 = 160 gives 160 /
        // 1200, and (160 − 60) / 0.5 = 200 gives 0.25. The width 80 / 0.5 = 160 gives 0.2 of 800,
        // and the height 10 / 0.5 = 20 gives 0.025.
        assertArrayEquals(
            doubleArrayOf(160 / 1200.0, 0.25, 0.2, 0.025),
            doubleArrayOf(vector.relativeSourcePositionX, vector.relativeSourcePositionY, vector.relativeSourceWidthShortSide, vector.relativeSourceHeightShortSide), 1e-6
        )
        assertEquals(45f, vector.sourceRotation, 1e-3f)
        vector.setDestinationRadius(100f)
        // 100 destination pixels are 200 source pixels, which is 0.25 of 800.
        assertEquals(0.25, vector.relativeSourceRadiusShortSide, 1e-6)
    }

    @Test
    fun `rects grow, scale about the centre and map corner to corner`() {
        val rect = MultiRect.obtain().apply { set(10f, 20f, 30f, 60f) }
        // Setting the height keeps the top: 40 × 1.5 = 60, so the bottom is 20 + 60 = 80.
        rect.height *= 1.5f
        assertEquals(80f, rect.bottom)
        rect.addMargin(5f)
        rect.scaleSize(0.5f)
        // A margin of 5 gives 5, 15, 35, 85, and halving about the centre 20, 50 gives 12.5 to
        // 27.5 and 32.5 to 67.5; the edges come as left-top, left-bottom, right-top, right-bottom.
        assertArrayEquals(floatArrayOf(12.5f, 32.5f, 12.5f, 67.5f, 27.5f, 32.5f, 27.5f, 67.5f), rect.getEdges(FloatArray(8)), 1e-4f)

        val target = MultiRect.obtain().apply { set(100f, 100f, 200f, 300f) }
        val mapping = Transformation.obtain().apply { setToCordsMapping(rect.getEdges(FloatArray(8)), target.getEdges(FloatArray(8))) }
        val center = floatArrayOf(rect.centerX(), rect.centerY()).also { mapping.mapPoints(it) }
        // Mapping corner to corner sends the centre 20, 50 to the target's centre 150, 200.
        assertArrayEquals(floatArrayOf(150f, 200f), center, 1e-3f)
    }

    @Test
    fun `a recycler mark recycles the whole chain`() {
        val recycled = ArrayList<Int>()
        class Counted(val id: Int) : Recyclable {
            override var alsoRecyclable: Recyclable? = null
            override fun recycle() {
                recycled.add(id)
                alsoRecyclable?.recycle()
            }
        }
        val mark = RecyclerMark.obtain()
        // Appends each item at the end of the chain and moves last forward.
        repeat(3) { Counted(it).also { counted -> mark.last.alsoRecyclable = counted; mark.last = counted } }
        MultiRect.obtainIn(mark)
        mark.recycle()
        // Each item recycles its successor, so one call on the mark recycles all three in order;
        // afterwards the mark is its own last again.
        assertEquals(listOf(0, 1, 2), recycled)
        assertEquals(mark, mark.last)
    }

    @Test
    fun `a singleton reference makes its value anew only while it is invalid`() {
        var made = 0
        var invalid = false
        val holder = object {
            // The predicate gets the current value, and the factory returns made before
            // incrementing it, so the built values count up 0, 1, 2.
            val value: Int by SingletonReference({ invalid || it == 0 }) { made++ }
        }
        assertEquals(0, holder.value)
        // The first read built 0; since 0 counts as invalid, this read builds 1, and the next read
        // keeps 1.
        assertEquals(1, holder.value)
        assertEquals(1, holder.value)
        invalid = true
        assertEquals(2, holder.value)
        // There are three builds: the first read, the rebuild of 0, and the rebuild after invalid
        // was set.
        assertEquals(3, made)
    }
}
