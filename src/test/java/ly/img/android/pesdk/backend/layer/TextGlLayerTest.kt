/*
 * Drives a text layer through a test host under Robolectric. Each case builds an EditorHost,
 * usually starts it, and then acts through the host's settings, gestures, preview and export
 * calls. It then reads back the settings values, the drawer's layout and pixels of the layer's
 * cache bitmap. The expected figures fit a 1200 × 800 image shown at scale 0.9 on a 1080 × 720
 * screen, which puts the image centre at screen point 540, 360. Cases that never start the host
 * check what the layer refuses or skips before setup, and the static emoji switch is the only
 * state shared between cases.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Looper
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class TextGlLayerTest {
    /**
     * ALLOW_SYSTEM_EMOJI is reached through the class, so it outlives one test instance; resetting
     * it here keeps the emoji case from changing how later cases render.
     */
    @After
    fun resetSwitches() {
        @Suppress("DEPRECATION")
        TextGlLayer.ALLOW_SYSTEM_EMOJI = false
    }

    /**
     * Reads pixels row by row, top to bottom and left to right within each row, with right and
     * bottom exclusive as in Rect; the default rect covers the whole bitmap.
     */
    private fun Bitmap.pixels(rect: Rect = Rect(0, 0, width, height)) =
        rect.let { r -> (r.top until r.bottom).flatMap { y -> (r.left until r.right).map { x -> getPixel(x, y) } } }

    /**
     * Screen-space box of the sprite, used below to find its corner and edge handles and the edges
     * of the hit area.
     */
    private fun screenBounds(host: EditorHost) = host.layer.obtainSpriteScreenBounds(false)

    @Test
    fun `a new layer stands centred at 5 percent of the short side, fitted to its text`() {
        val host = EditorHost().start()
        val settings = host.settings
        assertEquals(0.5, settings.getStickerX(), 1e-4)
        assertEquals(0.5, settings.getStickerY(), 1e-4)
        assertEquals(0.05, settings.getStickerTextSize(), 1e-4)
        assertEquals(0f, settings.getStickerRotation())
        assertTrue(settings.stickerWidth > 0.1 && settings.stickerWidth < 0.75)
        // The drawer lays out at 1000 units per text size: a width of 0.3 short sides at size 0.05
        // gives 0.3 / 0.05 × 1000 = 6000, allowed to be off by 2 for rounding.
        assertEquals((settings.stickerWidth / 0.05 * 1000).roundToInt().toDouble(), host.layer.textDrawer.width.toDouble(), 2.0)

        val twoLines = EditorHost("Hello\nworld").start().layer.textDrawer
        val bounds = twoLines.getRealBounds(MultiRect.obtain())
        // Two lines must measure about two line heights, within a tenth of one.
        assertEquals(2 * twoLines.lineHeight, bounds.height, twoLines.lineHeight * 0.1f)
    }

    @Test
    fun `a layer with a position keeps it and only the drawer width follows`() {
        val host = EditorHost()
        // The arguments read as x, y, rotation, text size and width, so the drawer width expected
        // below is 0.5 / 0.1 × 1000 = 5000.
        host.settings.setPosition(0.3, 0.4, 10f, 0.1, 0.5)
        host.start()
        assertEquals(0.3, host.settings.getStickerX(), 1e-9)
        assertEquals(0.4, host.settings.getStickerY(), 1e-9)
        assertEquals(0.5, host.settings.stickerWidth, 1e-9)
        assertEquals(5000, host.layer.textDrawer.width)
    }

    @Test
    fun `GL setup draws the cache at the sprite's screen size and refuses before init`() {
        val host = EditorHost()
        // Before start, setup must fail and leave the layer marked as not set up.
        assertFalse(host.layer.setupGlLayer())
        assertFalse(host.layer.isSetupDone())
        host.start()
        val rect = host.layer.obtainSpriteDestinationRect(host.layer.imageToScreenUITransformation)
        val cache = host.layer.glTexture.bitmap!!
        // The cache follows the rounded sprite rect but never leaves the range of 128 to 2048
        // pixels per side.
        assertEquals(rect.width.roundToInt().coerceIn(128, 2048), cache.width)
        assertEquals(rect.height.roundToInt().coerceIn(128, 2048), cache.height)
        val pixels = cache.pixels()
        assertTrue(pixels.any { it == Color.WHITE })
        // Besides white text pixels, the pixel at (1, 1) must be at half alpha, so the cache is
        // not fully transparent there.
        assertEquals(0x80, Color.alpha(cache.getPixel(1, 1)))
    }

    @Test
    fun `the cache reloads only past the threshold, clamped, and anew after a rebound`() {
        val host = EditorHost().start()
        val layer = host.layer
        val width = layer.glTexture.bitmap!!.width
        // A growth of 100 pixels stays under the reload threshold and keeps the old bitmap, while
        // 200 passes it, so the threshold lies between the two.
        layer.loadBitmapCache(width + 100, 200, true)
        assertEquals(width, layer.glTexture.bitmap!!.width)
        layer.loadBitmapCache(width + 200, 200, true)
        assertEquals(width + 200, layer.glTexture.bitmap!!.width)
        // A request of 3000 × 50 is clamped on both sides to 2048 × 128.
        layer.loadBitmapCache(3000, 50, true)
        assertEquals(2048, layer.glTexture.bitmap!!.width)
        assertEquals(128, layer.glTexture.bitmap!!.height)

        val before = layer.glTexture
        // A rebound swaps in a new texture object, which the next load must fill again.
        layer.onRebound()
        assertNotEquals(before, layer.glTexture)
        layer.loadBitmapCache(true)
        assertNotNull(layer.glTexture.bitmap)
    }

    @Test
    fun `a refresh asked for during a load waits for it and runs once`() {
        val host = EditorHost().start()
        val layer = host.layer
        // With a load marked as running, the config change must not reach the drawer yet, so the
        // host's default text stays in place.
        layer.isCacheLoading = true
        host.settings.stickerConfig = host.settings.stickerConfig.copy(text = "Hi")
        assertEquals("Hello world", layer.textDrawer.text)
        layer.isCacheLoading = false
        // Running the after-update hook applies the held-back refresh, and settling must then end
        // with no load pending.
        layer.afterTextureUpdated.run()
        assertEquals("Hi", layer.textDrawer.text)
        host.settle()
        assertFalse(layer.isCacheLoading)
    }

    @Test
    fun `a preview frame draws only once the cache exists and then asks for a cache check`() {
        val host = EditorHost()
        // The host is never started here and is only given an image rect, so no GL setup has
        // happened yet.
        host.layer.setImageRect(Rect(0, 0, 1200, 800))
        host.idle()
        // Without a cache the preview call still returns true but posts nothing to the main
        // looper.
        assertTrue(host.drawPreview())
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        host.layer.setupGlLayer()
        host.idle()
        // Once setup has run, drawing a preview queues work on the main looper.
        assertTrue(host.drawPreview())
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
    }

    @Test
    fun `export draws the text into the chunk at the sprite's place, and flags a chunk without canvas`() {
        val host = EditorHost().start()
        // The chunk spans the whole 1200-pixel image width; the text centred at 600, 400 shows
        // white in a 200 × 40 band around that point, while a far corner stays clear.
        assertTrue(host.drawExport())
        val chunk = host.layer.glTexture.bitmap!!
        assertEquals(1200, chunk.width)
        assertTrue(chunk.pixels(Rect(500, 380, 700, 420)).any { it == Color.WHITE })
        assertEquals(0, Color.alpha(chunk.getPixel(50, 50)))

        // A 300 × 200 chunk at the top left holds no part of the centred text, so every pixel
        // stays transparent.
        assertTrue(host.drawExport(0f, 0f, 300f, 200f))
        assertTrue(host.layer.glTexture.bitmap!!.pixels().all { Color.alpha(it) == 0 })

        // A chunk narrower than one pixel must make the call return false.
        assertFalse(host.drawExport(0f, 0f, 0.4f, 100f))
    }

    @Test
    fun `a headless layer draws a preview request like an export`() {
        val host = EditorHost().start()
        // Once detached from the UI, a preview is drawn as an export, here 1080 pixels wide.
        host.layer.onDetachedFromUI(host.stateHandler)
        assertTrue(host.drawPreview())
        assertEquals(1080, host.layer.glTexture.bitmap!!.width)
    }

    @Test
    fun `the edit overlay shows the box with handles in edit mode and the guides while snapped`() {
        val host = EditorHost().start()
        val screen = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888)
        // Outside edit mode the overlay leaves the screen untouched.
        host.layer.onDrawUI(Canvas(screen))
        assertTrue(screen.pixels().all { it == 0 })

        host.settings.isInEditMode = true
        val bounds = screenBounds(host)
        host.layer.onDrawUI(Canvas(screen))
        // In edit mode a white handle sits on the box's top-right corner, but the vertical guide
        // at x = 540 is not drawn yet.
        assertEquals(Color.WHITE, screen.getPixel(bounds.right.roundToInt(), bounds.top.roundToInt()))
        assertEquals(0, screen.getPixel(540, 20))

        // A 5-pixel drag that is held down and not released snaps to the centre line, and the
        // guide at x = 540 shows while the snap holds.
        host.gesture(floatArrayOf(540f, 360f), floatArrayOf(545f, 360f), release = false)
        host.layer.onDrawUI(Canvas(screen))
        assertNotEquals(0, screen.getPixel(540, 20))
    }

    @Test
    fun `one pointer moves the text, snaps to the centre line and stays inside the image`() {
        val host = EditorHost().start().apply { settings.isInEditMode = true }
        // A screen drag of 100, 50 moves the centre by 100 / 1080 and 50 / 720 of the image, 1080
        // × 720 being the image's size on screen.
        host.gesture(floatArrayOf(540f, 360f), floatArrayOf(640f, 410f))
        assertEquals(0.5 + 100 / 1080.0, host.settings.getStickerX(), 1e-4)
        assertEquals(0.5 + 50 / 720.0, host.settings.getStickerY(), 1e-4)

        val snapped = EditorHost().start().apply { settings.isInEditMode = true }
        // A 5-pixel drag from the centre falls within snapping range and brings x back to exactly
        // 0.5.
        snapped.gesture(floatArrayOf(540f, 360f), floatArrayOf(545f, 360f))
        assertEquals(0.5, snapped.settings.getStickerX(), 1e-6)

        // Dragging far past the right edge leaves the centre clamped at x = 1.0, the image's right
        // edge.
        host.gesture(floatArrayOf(640f, 410f), floatArrayOf(5000f, 410f))
        assertEquals(1.0, host.settings.getStickerX(), 1e-6)
    }

    @Test
    fun `two pointers rotate with snapping and scale size and width together`() {
        // Places two pointers 100 pixels either side of 540, 360 on a line at 90 + degrees from
        // the x-axis; at 0 degrees that is the start position, so the line turns by exactly
        // degrees.
        fun turned(degrees: Double): Float {
            val host = EditorHost().start().apply { settings.isInEditMode = true }
            val angle = Math.toRadians(90 + degrees)
            val dx = (100 * cos(angle)).toFloat()
            val dy = (100 * sin(angle)).toFloat()
            host.gesture(floatArrayOf(540f, 260f, 540f, 460f), floatArrayOf(540f - dx, 360f - dy, 540f + dx, 360f + dy))
            return host.settings.getStickerRotation()
        }
        // 88 degrees lies close enough to 90 to snap to it, while 60 is kept as given.
        assertEquals(90f, turned(88.0), 1e-3f)
        assertEquals(60f, turned(60.0), 1e-3f)

        val host = EditorHost().start().apply { settings.isInEditMode = true }
        val width = host.settings.stickerWidth
        // Spreading the pointers from 200 to 400 pixels apart doubles the scale: the text size
        // goes from 0.05 to 0.1 and the width doubles with it, so the drawer's layout width stays
        // the same.
        host.gesture(floatArrayOf(540f, 260f, 540f, 460f), floatArrayOf(540f, 160f, 540f, 560f))
        assertEquals(0.1, host.settings.getStickerTextSize(), 1e-4)
        assertEquals(2 * width, host.settings.stickerWidth, 1e-4)
    }

    @Test
    fun `a corner handle turns the text about its centre`() {
        val host = EditorHost().start().apply { settings.isInEditMode = true }
        val bounds = screenBounds(host)
        val dx = bounds.right - 540f
        val dy = bounds.top - 360f
        val turn = Math.toRadians(30.0)
        // The top-right handle's offset from the centre 540, 360 is rotated by 30 degrees;
        // dragging there must turn the text by 30 degrees and leave the centre and size untouched.
        val x = 540f + (dx * cos(turn) - dy * sin(turn)).toFloat()
        val y = 360f + (dx * sin(turn) + dy * cos(turn)).toFloat()
        host.gesture(floatArrayOf(bounds.right, bounds.top), floatArrayOf(x, y))
        assertEquals(30f, host.settings.getStickerRotation(), 0.1f)
        assertEquals(0.5, host.settings.getStickerX(), 1e-4)
        assertEquals(0.5, host.settings.getStickerY(), 1e-4)
        assertEquals(0.05, host.settings.getStickerTextSize(), 1e-4)
    }

    @Test
    fun `the adjust handle widens the box by twice its movement, never below one line`() {
        val host = EditorHost().start().apply { settings.isInEditMode = true }
        val bounds = screenBounds(host)
        // The box width on screen is width × short side 800 × display scale 0.9.
        val screenWidth = host.settings.stickerWidth * 800 * 0.9
        // Moving the right-edge handle by 30 grows the box by 60, because the box stays centred
        // and widens on both sides.
        host.gesture(floatArrayOf(bounds.right, bounds.centerY()), floatArrayOf(bounds.right + 30f, bounds.centerY()))
        assertEquals(screenWidth + 60, host.settings.stickerWidth * 800 * 0.9, 0.5)
        // The drawer width follows the new width at 1000 units per text size.
        assertEquals((host.settings.stickerWidth / 0.05 * 1000).roundToInt(), host.layer.textDrawer.width)

        val right = screenBounds(host).right
        // Dragging 1000 pixels inward is clamped, so the width cannot fall below one line.
        host.gesture(floatArrayOf(right, bounds.centerY()), floatArrayOf(right - 1000f, bounds.centerY()))
        // Text size 0.05 of 800 is 40 image pixels, so a drawer line height becomes lineHeight ×
        // 40 / 1000 in image pixels; the width must end between one and two of those.
        val lineHeight = host.layer.textDrawer.lineHeight * 40 / 1000
        assertTrue(host.settings.stickerWidth * 800 >= lineHeight)
        assertTrue(host.settings.stickerWidth * 800 < 2 * lineHeight)
    }

    @Test
    fun `the hit test covers the rotated text rect grown by 10 dp`() {
        val host = EditorHost().start()
        val bounds = screenBounds(host)
        assertTrue(host.layer.doRespondOnClick(host.tapAt(540f, 360f)))
        // A tap 5 pixels past the right edge still hits and one 20 pixels past misses, so the
        // margin lies between those.
        assertTrue(host.layer.doRespondOnClick(host.tapAt(bounds.right + 5f, 360f)))
        assertFalse(host.layer.doRespondOnClick(host.tapAt(bounds.right + 20f, 360f)))
        @Suppress("DEPRECATION")
        assertFalse(host.layer.isInBitmap(host.tapAt(540f, 440f)))
        host.settings.setStickerRotation(90f)
        // After a 90-degree turn the text's long side runs vertically and covers that point.
        assertTrue(host.layer.doRespondOnClick(host.tapAt(540f, 440f)))
    }

    @Test
    fun `settings changes re-lay-out on config and only redraw on the others`() {
        val host = EditorHost().start()
        var renders = 0
        // Counts the RENDER events sent by the show state.
        host.showState.addCallback(object : EventListenerInterface {
            override fun onStateChangeEvent(event: String) {
                if (event == EditorShowState.Event.RENDER) renders++
            }
        })
        val width = host.settings.stickerWidth
        // A config change re-fits the box, so shorter text gives a narrower width.
        host.settings.stickerConfig = host.settings.stickerConfig.copy(text = "Hi")
        assertEquals("Hi", host.layer.textDrawer.text)
        assertTrue(host.settings.stickerWidth < width)

        host.settle()
        // Editing the config text in place reaches the drawer only through refreshConfig.
        host.settings.stickerConfig.text = "Hello\nworld"
        host.settings.refreshConfig()
        assertEquals("Hello\nworld", host.layer.textDrawer.text)

        renders = 0
        // An ink change must cause at least one render.
        host.settings.setStickerInk(Color.RED)
        assertTrue(renders > 0)
    }

    @Test
    fun `the image's flip flips the sticker, also a new one, mirrored in the sprite matrix and screen bounds`() {
        val host = EditorHost().start()
        val before = screenBounds(host)
        // The image flip reaches the layer through onFlipImage, which must flip the sticker
        // settings too.
        host.stateHandler.getStateModel(TransformSettings::class.java).isHorizontalFlipped = true
        host.layer.onFlipImage(host.stateHandler.getStateModel(TransformSettings::class.java))
        assertTrue(host.settings.isHorizontalFlipped)
        // Local x = 10 lands at 590, that is 600 − 10, mirrored about the sticker's centre in the
        // middle of the 1200-pixel image.
        val point = floatArrayOf(10f, 0f).also { host.layer.obtainSpriteMatrix().mapPoints(it) }
        assertEquals(590f, point[0], 1e-3f)
        // A mirror leaves the box's screen bounds as they were.
        assertEquals(before, screenBounds(host))

        val placedFlipped = EditorHost()
        // A layer started on an image that is already flipped takes the flip as well, with no
        // rotation added.
        placedFlipped.stateHandler.getStateModel(TransformSettings::class.java).isHorizontalFlipped = true
        placedFlipped.start()
        assertTrue(placedFlipped.settings.isHorizontalFlipped)
        assertEquals(0f, placedFlipped.settings.getStickerRotation())
    }

    @Test
    fun `createLayer needs bound settings and the font is resolved`() {
        val host = EditorHost()
        assertSame(host.settings, host.layer.settings)
        // The font asset must resolve to its own typeface, not the default one.
        assertNotEquals(Typeface.DEFAULT, host.settings.stickerConfig.typeface)
        val unbound = TextLayerSettings(host.settings.stickerConfig)
        // Settings built on their own, outside a host, make createLayer throw.
        assertThrows(NullPointerException::class.java) { unbound.createLayer() }
    }

    @Test
    fun `system emoji come from the quarter-size bitmap only when allowed`() {
        fun emojiPixels(allow: Boolean): Int {
            @Suppress("DEPRECATION")
            TextGlLayer.ALLOW_SYSTEM_EMOJI = allow
            // The text ends in one emoji, written as a UTF-16 surrogate pair.
            val host = EditorHost("Hi \uD83D\uDE00").start()
            host.drawExport()
            val sprite = host.layer.obtainSpriteDestinationRect(Transformation.obtain())
            // Offset by 600, 400, the image centre, the rect covers the sprite in the export
            // chunk.
            sprite.offset(600f, 400f)
            // Only the right part, from a fifth of the width past the centre, is inspected, where
            // the emoji follows "Hi ".
            val emoji = Rect((sprite.centerX() + sprite.width / 5).toInt(), sprite.top.toInt(), sprite.right.toInt(), sprite.bottom.toInt())
            return host.layer.glTexture.bitmap!!.pixels(emoji).count { Color.alpha(it) > 200 && Color.red(it) > 100 }
        }
        // With the switch on the emoji is drawn and gives more than 20 such pixels; with it off
        // there are none.
        assertTrue(emojiPixels(true) > 20)
        assertEquals(0, emojiPixels(false))
    }
}
