/*
 * Builds a test editor around one text layer under Robolectric and drives it as an editor would.
 * It covers state setup, layer creation and attachment, GL setup, draws and touch input.
 * Main-thread work runs when the shadow main looper is idled, and cache loads on the worker thread
 * are awaited by polling. gesture and tapAt build real MotionEvents and pass them through
 * TransformedMotionEvent.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val FONT_PATH = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"

/**
 * The host's part, as an editor does it: a 1200 x 800 image shown in a 1080 x 720 view with one text layer.
 */
class EditorHost(text: String = "Hello world", settings: TextLayerSettings? = null) {
    val stateHandler = StateHandler(RuntimeEnvironment.getApplication())
    val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)
    val settings = settings ?: TextLayerSettings(
        TextStickerConfig(text, FontAsset(FONT_PATH), Paint.Align.CENTER, Color.WHITE, 0x80000000.toInt())
    )
    val layer: TextGlLayer

    init {
        // A 1200 x 800 image in a 1080 x 720 view keeps the 3:2 aspect at 0.9 of the size.
        stateHandler.getStateModel(LoadState::class.java).sourceSize = ImageSize(1200, 800)
        showState.setViewSize(1080, 720)
        stateHandler.bind(this.settings)
        layer = this.settings.createLayer()
        layer.onAttachedToUI(stateHandler)
        layer.onWorldTransformationChanged(showState)
    }

    /** Places the layer and runs the GL setup, as the editor does once the image is loaded. */
    fun start() = apply {
        layer.setImageRect(Rect(0, 0, 1200, 800))
        layer.setupGlLayer()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the cache loads on the worker thread and runs what they post to the main thread. */
    fun settle() {
        // Idling can start new cache loads, so the wait repeats until none is running after an
        // idle.
        do {
            while (layer.isCacheLoading) Thread.sleep(5)
            idle()
        } while (layer.isCacheLoading)
    }

    /**
     * The region is the whole view, drawn through the editor's world transformation with preview
     * mode on.
     */
    fun drawPreview() = layer.drawLayer(Requested(rect(0f, 0f, 1080f, 720f), showState.obtainWorldTransformation(), true))

    /** One export chunk of the full-size image. */
    fun drawExport(left: Float = 0f, top: Float = 0f, right: Float = 1200f, bottom: Float = 800f) =
        layer.drawLayer(Requested(rect(left, top, right, bottom), Transformation.obtain(), false))

    /** One gesture: each step lists the pointer positions; pointers go down and up one at a time. */
    fun gesture(vararg steps: FloatArray, release: Boolean = true) {
        val transformed = TransformedMotionEvent()
        val time = SystemClock.uptimeMillis()
        // Pointer ids equal the indices, and every event carries the same down time and event
        // time.
        fun send(action: Int, points: FloatArray) {
            val count = points.size / 2
            val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[it * 2]; y = points[it * 2 + 1] } }
            val event = MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            layer.onMotionEvent(transformed.set(event))
            event.recycle()
        }
        val first = steps.first()
        // The gesture begins with pointer 0 alone; a second pointer in the first step follows as
        // POINTER_DOWN at index 1, with action and index packed into one int.
        send(MotionEvent.ACTION_DOWN, first.copyOf(2))
        if (first.size > 2) send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), first)
        // Downs and ups are sent only at the first and last steps, so every step should hold as
        // many points as the first.
        steps.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        val last = steps.last()
        if (!release) return
        // With release on, pointer 1 lifts first and pointer 0 last, at the last step's positions:
        // steps (540, 360) then (640, 410) send DOWN, MOVE and UP.
        if (last.size > 2) send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), last)
        send(MotionEvent.ACTION_UP, last.copyOf(2))
    }

    /** A single-event probe (a tap) for hit tests. */
    fun tapAt(x: Float, y: Float): TransformedMotionEvent {
        val time = SystemClock.uptimeMillis()
        // A lone ACTION_DOWN is a checkpoint, so start and current both become (x, y).
        return TransformedMotionEvent().set(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    }

    companion object {
        fun rect(left: Float, top: Float, right: Float, bottom: Float) = MultiRect.obtain().apply { set(left, top, right, bottom) }
    }
}
