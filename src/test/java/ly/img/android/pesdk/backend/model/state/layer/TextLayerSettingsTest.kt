/*
 * Checks the text layer's settings object on its own: position, size and width rules, the colour
 * matrix built from ink and tint, flips, parcelling and cloning. Each check goes through the
 * public setters and the event names the settings send. JUnit builds the class anew for every
 * test, so each test gets fresh settings and an empty event list.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.Paint
import android.os.Parcel
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextLayerSettingsTest {
    private val settings = TextLayerSettings(
        TextStickerConfig("Hello", FontAsset("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), Paint.Align.CENTER, Color.WHITE, Color.BLACK)
    )
    /**
     * Records every event name the settings send, in order.
     */
    private val events = ArrayList<String>().also { list ->
        settings.addCallback(object : EventListenerInterface {
            override fun onStateChangeEvent(event: String) {
                list.add(event)
            }
        })
    }

    /** The colour matrix applied to one pixel, as r, g, b, a. */
    private fun ColorMatrix.apply(r: Float, g: Float, b: Float, a: Float) = FloatArray(4) { row ->
        array.let { it[row * 5] * r + it[row * 5 + 1] * g + it[row * 5 + 2] * b + it[row * 5 + 3] * a + it[row * 5 + 4] }
    }

    @Test
    fun `flips toggle the mirror, the vertical one also turns by 180`() {
        settings.setStickerRotation(30f)
        settings.flipHorizontal()
        assertTrue(settings.isHorizontalFlipped)
        settings.flipVertical()
        assertFalse(settings.isHorizontalFlipped)
        // A vertical flip toggles the mirror back and adds 180 degrees, so 30 + 180 = 210.
        assertEquals(210f, settings.getStickerRotation())
        assertTrue(events.containsAll(listOf(TextLayerSettings.Event.FLIP_HORIZONTAL, TextLayerSettings.Event.FLIP_VERTICAL)))
    }

    @Test
    fun `ink and tint build the colour matrix, a transparent colour clears it`() {
        settings.setStickerInk(0x80FF0000.toInt())
        // Ink scales each channel by its own value: red 255/255 keeps 200, green and blue 0 give
        // 0, and alpha 0x80/255 ≈ 0.5 gives about 127.5 of 255.
        assertArrayEquals(floatArrayOf(200f, 0f, 0f, 127.5f), settings.getColorMatrix().apply(200f, 200f, 200f, 255f), 0.5f)
        assertTrue(TextLayerSettings.Event.COLOR_FILTER in events)

        settings.setStickerTint(0xFF00FF00.toInt())
        // With a green tint, every input colour comes out as pure, opaque green.
        assertArrayEquals(floatArrayOf(0f, 255f, 0f, 255f), settings.getColorMatrix().apply(30f, 90f, 200f, 255f), 0.5f)

        settings.setStickerInk(Color.TRANSPARENT)
        // A transparent ink resets the matrix to identity even though a tint is still set.
        assertArrayEquals(ColorMatrix().array, settings.getColorMatrix().array, 0f)
    }

    @Test
    fun `setPosition clamps the text size and scales the width by the same ratio`() {
        settings.stickerWidth = 0.4
        // A requested size of 3.0 clamps to 1.5, and the width is scaled by 1.5 / 3.0, so 0.4
        // becomes 0.2.
        settings.setPosition(0.5, 0.5, 0f, 3.0)
        assertEquals(1.5, settings.getStickerTextSize(), 1e-9)
        assertEquals(0.2, settings.stickerWidth, 1e-9)
        assertTrue(TextLayerSettings.Event.TEXT_SIZE in events)
        assertTrue(settings.hasInitialPosition())

        settings.setPosition(0.2, 0.3, 10f, 0.001, 0.4)
        // Below the range, 0.001 rises to 0.01 and the given width 0.4 grows by 0.01 / 0.001 = 10
        // to 4.0; sizes stay within 0.01 to 1.5.
        assertEquals(0.01, settings.getStickerTextSize(), 1e-9)
        assertEquals(4.0, settings.stickerWidth, 1e-9)
        assertEquals(10f, settings.getStickerRotation())

        events.clear()
        settings.setStickerRotation(45f)
        settings.stickerWidth = 0.3
        // Rotation sends POSITION and a width change sends BOUNDING_BOX, each followed by
        // PLACEMENT_INVALID.
        assertEquals(
            listOf(TextLayerSettings.Event.POSITION, TextLayerSettings.Event.PLACEMENT_INVALID, TextLayerSettings.Event.BOUNDING_BOX, TextLayerSettings.Event.PLACEMENT_INVALID),
            events
        )
    }

    @Test
    fun `a parcel gives back equal settings, without the colour matrix`() {
        settings.setPosition(0.2, 0.3, 15f, 0.1, 0.6)
        settings.flipHorizontal()
        settings.setStickerTint(Color.BLUE)
        settings.setStickerInk(Color.RED)
        val parcel = Parcel.obtain()
        settings.writeToParcel(parcel, 0)
        // The parcel must be rewound before reading, because the write left its position at the
        // end.
        parcel.setDataPosition(0)
        val copy = TextLayerSettings.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        assertEquals(0.2, copy.getStickerX(), 0.0)
        assertEquals(0.3, copy.getStickerY(), 0.0)
        assertEquals(15f, copy.getStickerRotation())
        assertEquals(0.1, copy.getStickerTextSize(), 0.0)
        assertEquals(0.6, copy.stickerWidth, 0.0)
        assertTrue(copy.isHorizontalFlipped && copy.hasInitialPosition())
        assertEquals(Color.BLUE, copy.tintColor)
        assertEquals(Color.RED, copy.inkColor)
        assertEquals(settings.stickerConfig, copy.stickerConfig)
        // Ink and tint come back as values, yet the copy's colour matrix is identity, so the
        // matrix is not carried through the parcel.
        assertArrayEquals(ColorMatrix().array, copy.getColorMatrix().array, 0f)
    }

    @Test
    fun `a clone changes independently of the original`() {
        val copy = settings.clone() as TextLayerSettings
        copy.setPosition(0.1, 0.2, 5f, 0.2)
        // The clone's config is its own object, so editing its text leaves the original's text
        // unchanged.
        copy.stickerConfig.text = "Changed"
        assertEquals(0.5, settings.getStickerX(), 0.0)
        assertEquals("Hello", settings.stickerConfig.text)
        // Changes to the clone fire no POSITION event on the original's listener.
        assertTrue(events.none { it == TextLayerSettings.Event.POSITION })
    }

    @Test
    fun `no licence grants the text feature`() {
        // The licence check gives false for this feature.
        assertFalse(settings.isAllowedWithLicensed())
    }
}
