/*
 * Wraps a typeface with a shared, lazily created TextPaint that measures text: font metrics, glyph
 * bounds, path bounds and advance width. Each measuring method sets the text size, and sometimes
 * the alignment, on that shared paint before using it. Results therefore depend only on each
 * call's arguments, but the paint and the scratch path are mutated without synchronization.
 * createTextPaint builds separate paints with the same defaults for callers that need their own.
 */
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ScaleXSpan
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.config.FontAsset

class DrawableFont(val font: Typeface) {

    constructor(
            font: FontAsset
    ) : this(
            font = font.typeface
    )

    companion object {
        const val NON_BREAKING_SPACE = "\u00A0"

        // Puts a horizontally scaled non-breaking space between each pair of characters.
        @Suppress("unused")
        @JvmStatic
        fun letterSpaceSpanable(text: CharSequence, letterSpace: Float) : Spannable {
            return (text as? SpannableStringBuilder
                    ?: SpannableStringBuilder(text)).also {
                // The loop walks backwards so that each insertion leaves the lower indices
                // unchanged. For example, "abc" becomes a, space, b, space, c, and each inserted
                // space gets a ScaleXSpan of letterSpace.
                for (i in it.length - 1 downTo 1) {
                    it.insert(i, NON_BREAKING_SPACE).setSpan(ScaleXSpan(letterSpace), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    /**
     * Scratch path that boundsOf reuses to receive the text outline.
     */
    val dummyMeasurePath: Path by lazy(LazyThreadSafetyMode.NONE) { Path() }

    val paint: TextPaint by lazy(LazyThreadSafetyMode.NONE) {
        TextPaint().apply {
            typeface = this@DrawableFont.font
            isAntiAlias = true
            isFilterBitmap = true
            textAlign = Paint.Align.LEFT
        }
    }

    fun createTextPaint(params: Paint.() -> Unit = {}) =
            TextPaint().apply {
                typeface = this@DrawableFont.font
                isAntiAlias = true
                isFilterBitmap = true
                textAlign = Paint.Align.LEFT
                params()
            }

    fun fontMetrics(fontSize: Float): Paint.FontMetrics = paint.apply {
        textSize = fontSize
        textAlign = Paint.Align.LEFT
    }.fontMetrics

    fun approximatelyBoundsOf(str: String, fontSize: Float, destinationRect: Rect = RectRecycler.obtain()): Rect {
        paint.textSize = fontSize
        paint.getTextBounds(str, 0, str.length, destinationRect)
        // Here the alignment is reset to LEFT after measuring, whereas boundsOf leaves its
        // alignment argument on the shared paint.
        paint.textAlign = Paint.Align.LEFT
        return destinationRect
    }


    fun boundsOf(
            str: String, fontSize: Float,
            destinationRect: MultiRect = MultiRect.obtain(),
            lineSpacing: Float = 1f,
            alignment: Paint.Align = Paint.Align.LEFT
    ): MultiRect {
        paint.textSize = fontSize
        paint.textAlign = alignment
        paint.getTextPath(str, 0, str.length, 0f, 0f, dummyMeasurePath)
        dummyMeasurePath.computeBounds(destinationRect, true)
        // Only the height is scaled. For example, a bound 40 high with lineSpacing 1.5 becomes 60
        // high.
        if (lineSpacing != 1f) {
            destinationRect.height *= lineSpacing
        }
        return destinationRect
    }


    /**
     * Returns the advance width, which can differ from the glyph bounds computed above.
     */
    fun widthOf(str: String, size: Float): Float = paint.apply { textSize = size }.measureText(str)

}
