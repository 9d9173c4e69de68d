/*
 * Base of editor layers that render with GL on a worker thread and, while attached to a UI, draw
 * and take touches on the main thread. setupGlLayer runs the subclass's glSetup and, once it
 * succeeds, afterGlSetupDone. drawLayer clears the incomplete flag, runs onDrawLayer, which may
 * call flagAsIncomplete, and reports whether the frame is complete. Attaching and detaching switch
 * the headless state, and onWorldTransformationChanged replaces the image-to-screen transformation
 * with one from EditorShowState. onRebound increments a generation counter that makes every
 * SetupInit delegate rebuild its value on the next read.
 */
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A layer of the editor that draws with GL into the image and, while a UI is attached, on the screen.
 */
abstract class GlLayer(final override val stateHandler: StateHandler) : StateHandlerBindable {
    var willDrawUi = false

    /**
     * Fetched once at construction; the handler creates the model if it has none yet.
     */
    protected val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

    /**
     * Pixels per dp of the display.
     */
    protected val uiDensity = stateHandler.context.resources.displayMetrics.density

    /**
     * Maps image coordinates to screen pixels for onDrawUI; onWorldTransformationChanged replaces
     * the whole object.
     */
    var imageToScreenUITransformation: Transformation = Transformation.obtain()

    private var isSetupDone = false
    private var isAttached = false
    private var isIncomplete = false
    /**
     * Incremented by onRebound; each SetupInit compares its own copy against it.
     */
    private var setupGeneration = 0

    fun isSetupDone() = isSetupDone

    /**
     * True while no UI is attached.
     */
    fun isHeadlessRenderer() = !isAttached

    fun render() = showState.requestRender()

    fun flagAsIncomplete() {
        isIncomplete = true
    }

    /**
     * Runs [glSetup]; when it succeeds, marks the setup as done and calls [afterGlSetupDone].
     */
    @WorkerThread
    fun setupGlLayer(): Boolean = glSetup().also {
        // A false result leaves isSetupDone false, so the setup can be run again.
        if (it) {
            isSetupDone = true
            afterGlSetupDone()
        }
    }

    /**
     * Draws the request; false when the layer flagged the draw as incomplete.
     */
    @WorkerThread
    fun drawLayer(requested: Requested): Boolean {
        // Reset before drawing, so only a flag raised during this onDrawLayer counts.
        isIncomplete = false
        onDrawLayer(requested)
        return !isIncomplete
    }

    @MainThread
    open fun onAttachedToUI(stateHandler: StateHandler) {
        isAttached = true
    }

    @MainThread
    open fun onDetachedFromUI(stateHandler: StateHandler) {
        isAttached = false
    }

    @MainThread
    open fun onWorldTransformationChanged(showState: EditorShowState) {
        imageToScreenUITransformation = showState.obtainWorldTransformation()
    }

    @MainThread
    open fun onDrawUI(canvas: Canvas) {}

    @MainThread
    open fun onMotionEvent(event: TransformedMotionEvent) {}

    @MainThread
    open fun doRespondOnClick(event: TransformedMotionEvent) = false

    /**
     * The GL context was lost: the values made by [SetupInit] are made anew.
     */
    open fun onRebound() {
        setupGeneration++
    }

    @WorkerThread
    open fun afterGlSetupDone() {}

    @MainThread
    abstract fun setImageRect(rect: Rect)

    abstract fun isRelativeToCrop(): Boolean

    @WorkerThread
    abstract fun glSetup(): Boolean

    @WorkerThread
    protected abstract fun onDrawLayer(requested: Requested)

    /**
     * A value made on first read and made anew after [onRebound].
     */
    inner class SetupInit<T>(private val init: () -> T) : ReadOnlyProperty<Any?, T> {
        private var value: T? = null
        // -1 differs from setupGeneration, which starts at 0 and is only incremented, so the first
        // read runs init; after one onRebound, 0 differs from 1 and init runs again.
        private var generation = -1

        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            if (generation != setupGeneration) {
                value = init()
                generation = setupGeneration
            }
            // Unchecked because value is held as T? to express the unset state; a null returned by
            // init passes through as T.
            @Suppress("UNCHECKED_CAST")
            return value as T
        }
    }
}
