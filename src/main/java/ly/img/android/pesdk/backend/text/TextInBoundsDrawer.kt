/*
 * Lays text out with a StaticLayout at text size 1000 and keeps a second copy of the layout that
 * worker threads draw from. The UI side changes the text, paint or width, and each change drops
 * the cached layout so that the next width or bounds read rebuilds it. pushStateToWorker puts a
 * snapshot of text, a paint copy and the width into an atomic slot. WorkerSafe.update takes the
 * latest snapshot and swaps in new layouts, so a change reaches worker draws only after a push
 * followed by an update.
 */
package ly.img.android.pesdk.backend.text

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.min
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Lays the text out at a text size of 1000 units (the sprite's height). Worker threads read [workerSafe].
 */
class TextInBoundsDrawer {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).also { it.textSize = 1000f }
    var text: CharSequence = ""
        private set
    val lineHeight: Float
        get() = paint.fontSpacing

    /**
     * Any value above 0 wraps the text at that width; 0 makes layOut measure the text, and
     * invalidate(true) or setText with ignoreWidth true brings it back to 0.
     */
    private var requestedWidth = 0 // 0: the widest line
    /**
     * UI-side cache; any change to text, paint or width sets it to null, and obtainLayout builds
     * it again on the next read.
     */
    private var layout: StaticLayout? = null
    /**
     * Holds at most one snapshot: a newer push replaces one the worker has not taken yet, so the
     * worker only ever applies the latest.
     */
    private val pending = AtomicReference<State?>()
    val workerSafe = WorkerSafe()

    /**
     * Reading builds the layout if needed and returns its real width, which with requestedWidth 0
     * is the fitted widest line, not 0.
     */
    var width: Int
        get() = obtainLayout().width
        set(value) {
            requestedWidth = value
            layout = null
        }

    private fun obtainLayout() = layout ?: layOut(text, leftPaint(), paint.textAlign, requestedWidth).also { layout = it }

    /**
     * A paint other than this.paint is copied into it with set, so the caller keeps its own
     * object.
     */
    fun setText(text: CharSequence, ignoreWidth: Boolean, paint: TextPaint = this.paint) {
        if (paint !== this.paint) this.paint.set(paint)
        this.text = text
        invalidate(ignoreWidth)
    }

    fun invalidate(resetWidth: Boolean) {
        layout = null
        if (resetWidth) requestedWidth = 0
    }

    /**
     * Wraps at maxWidth and keeps the widest wrapped line: a 5300-unit line with maxWidth 3000
     * wraps, and if its longest piece is 2950 units the width becomes 2950.
     */
    fun resetBoundsToFitSize(maxWidth: Int): Int {
        width = fitWidth(text, leftPaint(), maxWidth)
        return width
    }

    fun getRealBounds(rect: MultiRect): MultiRect = rect.also { bounds(obtainLayout(), it) }

    /**
     * The paint is copied and the width read here on the caller's thread, so later UI-side edits
     * do not reach the snapshot.
     */
    fun pushStateToWorker() = pending.set(State(text, TextPaint(paint), width))

    /** StaticLayout measures with textAlign LEFT, the alignment goes through the layout only. */
    private fun leftPaint() = TextPaint(paint).also { it.textAlign = Paint.Align.LEFT }

    private class State(val text: CharSequence, val paint: TextPaint, val width: Int)

    /** The copy worker threads read, taken at [pushStateToWorker] and applied by [update]. */
    inner class WorkerSafe internal constructor() {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

        /**
         * Both layouts are replaced in one volatile write, so a reader always gets a pair from the
         * same snapshot; the start value is an empty layout one unit wide.
         */
        @Volatile
        private var layouts = layOut("", paint, Paint.Align.LEFT, 1).let { it to it } // with, without emoji

        fun update(): WorkerSafe {
            // Takes the snapshot out of the slot; with nothing pending, the layouts stay as they
            // are.
            val state = pending.getAndSet(null) ?: return this
            paint.set(state.paint)
            paint.textAlign = Paint.Align.LEFT
            val align = state.paint.textAlign
            val full = layOut(state.text, paint, align, state.width)
            // Text without emoji uses one layout for both entries.
            layouts = full to if (textContainsEmoji(state.text)) layOut(hideEmoji(state.text), paint, align, state.width) else full
            return this
        }

        fun getRealBounds(rect: MultiRect): MultiRect = rect.also { bounds(layouts.first, it) }

        /** The real bounds grown by lineHeight / 5 on each side, the layer's text padding. */
        fun obtainRealRectWithBounds(): MultiRect = getRealBounds(MultiRect.obtain()).also {
            // A negative inset grows the rect: with a fontSpacing of 1200 it grows by 240 on each
            // side.
            it.inset(-paint.fontSpacing / 5, -paint.fontSpacing / 5)
        }

        /** [withEmoji] false leaves the emoji out but keeps their space. */
        fun draw(canvas: Canvas, withEmoji: Boolean) = layouts.let { if (withEmoji) it.first else it.second }.draw(canvas)
    }

    companion object {
        private fun isEmoji(cp: Int) = cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF

        /**
         * Walks code points rather than chars, so a surrogate pair is tested once, as a whole.
         */
        fun textContainsEmoji(text: CharSequence): Boolean {
            var i = 0
            while (i < text.length) {
                val cp = Character.codePointAt(text, i)
                if (isEmoji(cp)) return true
                i += Character.charCount(cp)
            }
            return false
        }

        /** A copy with transparent emoji (and their joiners), so the lines do not move. */
        private fun hideEmoji(text: CharSequence) = SpannableString(text).also {
            // start is the index where the current run of emoji parts began, or -1 outside a run.
            var start = -1
            var i = 0
            while (i <= text.length) {
                // One step past the end reads the sentinel 0, which is not a part, so a run that
                // reaches the last character still gets its span.
                val cp = if (i < text.length) Character.codePointAt(text, i) else 0
                val part = isEmoji(cp) || cp == 0x200D || cp == 0xFE0F || cp == 0x20E3
                if (part && start < 0) start = i
                if (!part && start >= 0) {
                    it.setSpan(ForegroundColorSpan(Color.TRANSPARENT), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    start = -1
                }
                i += if (i < text.length) Character.charCount(cp) else 1
            }
        }

        private fun bounds(layout: Layout, rect: MultiRect) = rect.set(0f, 0f, layout.width.toFloat(), layout.height.toFloat())

        private fun build(text: CharSequence, paint: TextPaint, align: Paint.Align, width: Int): StaticLayout =
            StaticLayout.Builder.obtain(text, 0, text.length, paint, width.coerceAtLeast(1)).setIncludePad(false)
                .setAlignment(when (align) {
                    // RIGHT maps to ALIGN_OPPOSITE, the trailing edge; LEFT and any other value
                    // map to ALIGN_NORMAL.
                    Paint.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
                    Paint.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
                    else -> Layout.Alignment.ALIGN_NORMAL
                }).build()

        /** The widest line (ceil) of the text laid out at most [maxWidth] wide. */
        private fun fitWidth(text: CharSequence, paint: TextPaint, maxWidth: Int): Int {
            val max = maxWidth.coerceAtLeast(1)
            // The probe wraps at the unwrapped width rounded up plus one, capped at max: 840.3
            // units with max 3000 gives a probe 842 wide.
            val probe = build(text, paint, Paint.Align.LEFT, min(ceil(Layout.getDesiredWidth(text, paint)).toInt() + 1, max))
            // Empty text has one line of width 0, which the lower bound turns into 1.
            return ceil((0 until probe.lineCount).maxOf { probe.getLineWidth(it) }).toInt().coerceIn(1, max)
        }

        /** [width] 0 lays out unbounded: each paragraph one line, the widest line becomes the width. */
        private fun layOut(text: CharSequence, paint: TextPaint, align: Paint.Align, width: Int) =
            build(text, paint, align, if (width > 0) width else fitWidth(text, paint, Int.MAX_VALUE - 1))
    }
}
