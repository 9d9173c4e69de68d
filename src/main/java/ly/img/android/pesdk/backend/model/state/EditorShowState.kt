/*
 * Keeps the view rect that the host sets and derives two things from LoadState's source size: the
 * transformation that fits the image, centred, into the view, and the part of the image that is
 * visible on screen. requestRender dispatches the RENDER event to the registered callbacks, which
 * is how layers ask for a new frame.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.RectF
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

/**
 * The editor view: its size, set by the host, and the transformation that fits the image into it.
 */
class EditorShowState : StateObservable() {
    private val loadState by stateHandlerResolve<LoadState>()
    private val viewRect = RectF()

    fun setViewSize(width: Int, height: Int) {
        viewRect.set(0f, 0f, width.toFloat(), height.toFloat())
    }

    private fun imageRect() = RectF(0f, 0f, loadState.sourceSize.width.toFloat(), loadState.sourceSize.height.toFloat())

    /**
     * Fits the source image, centred, into the view.
     */
    fun obtainWorldTransformation(): Transformation = Transformation.obtain().also {
        // Example: a 2000x1000 image in a 1000x1000 view is scaled by 0.5 and shifted down by 250,
        // so it covers y 250..750.
        it.setRectToRect(imageRect(), viewRect, Matrix.ScaleToFit.CENTER)
    }

    /**
     * Writes the image rect mapped by the transformation and clipped to the view into [rect].
     */
    fun getVisibleImageRegion(transformation: Matrix, rect: MultiRect): MultiRect = rect.also {
        it.set(imageRect())
        transformation.mapRect(it)
        // intersect clips the rect in place; when there is no overlap it returns false and leaves
        // the rect unchanged, so setEmpty is needed.
        if (!it.intersect(viewRect)) it.setEmpty()
    }

    fun obtainVisibleImageRegion(): MultiRect {
        val transformation = obtainWorldTransformation()
        // The caller owns the returned rect; the temporary transformation is recycled here.
        return getVisibleImageRegion(transformation, MultiRect.obtain()).also { transformation.recycle() }
    }

    /**
     * Asks the host for a new frame.
     */
    fun requestRender() = dispatchEvent(Event.RENDER)

    @ImglyEvents
    object Event {
        const val RENDER = "EditorShowState.RENDER"
    }
}
