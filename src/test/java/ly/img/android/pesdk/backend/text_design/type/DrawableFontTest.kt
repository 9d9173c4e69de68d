/*
 * Checks DrawableFont built from a font file path or from a Typeface. The checks cover its
 * measuring calls at text size 100, how boundsOf handles line spacing and alignment, and the
 * spannable that letterSpaceSpanable builds.
 */
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Typeface
import android.text.style.ScaleXSpan
import ly.img.android.pesdk.backend.model.config.FontAsset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawableFontTest {
    private val font = DrawableFont(FontAsset("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))

    @Test
    fun `measures with the font file's typeface`() {
        val metrics = font.fontMetrics(100f)
        // Ascent lies above the baseline and so is negative, while descent lies below it and is
        // positive.
        assertTrue(metrics.ascent < 0 && metrics.descent > 0)
        val approximate = font.approximatelyBoundsOf("Hello", 100f)
        assertTrue(approximate.width() > 150 && approximate.height() in 60..100)
        // Widths add up: doubling the text doubles the width, within one pixel.
        assertEquals(font.widthOf("Hello", 100f) * 2, font.widthOf("HelloHello", 100f), 1f)
        assertSame(font.font, font.createTextPaint { textSize = 20f }.typeface)
    }

    @Test
    fun `boundsOf scales the height by the line spacing and follows the alignment`() {
        val left = font.boundsOf("Hello", 100f)
        val spaced = font.boundsOf("Hello", 100f, lineSpacing = 1.5f)
        // A line spacing of 1.5 multiplies the height by 1.5.
        assertEquals(left.height * 1.5f, spaced.height, 0.01f)
        val centred = font.boundsOf("Hello", 100f, alignment = Paint.Align.CENTER)
        // Centre alignment puts the middle of the text at x = 0, while the default left alignment
        // starts it at x ≥ 0.
        assertEquals(0f, centred.centerX(), 5f)
        assertTrue(left.left >= 0f)
        assertTrue(DrawableFont(Typeface.DEFAULT).boundsOf("Hello", 100f).width > 0f)
    }

    @Test
    fun `letterSpaceSpanable puts a scaled non-breaking space between each pair`() {
        val spaced = DrawableFont.letterSpaceSpanable("abc", 2f)
        // "abc" becomes a, b and c joined by no-break spaces, so the text cannot break between
        // letters.
        assertEquals("a\u00A0b\u00A0c", spaced.toString())
        val spans = spaced.getSpans(0, spaced.length, ScaleXSpan::class.java).sortedBy { spaced.getSpanStart(it) }
        // The spans cover just the two spaces, [1, 2) and [3, 4), and each stretches its space by
        // the factor 2.
        assertEquals(listOf(1, 3), spans.map { spaced.getSpanStart(it) })
        assertEquals(listOf(2, 4), spans.map { spaced.getSpanEnd(it) })
        assertEquals(2f, spans[0].scaleX)
    }
}
