/*
 * Places a textured quad for GL drawing. setShape maps a rect, through an optional transformation,
 * into the clip-space corners of a region, and setBackgroundTexture maps it into 0..1 fractions of
 * a background rect. enable makes a GlProgramStickerDraw current and points its position attribute
 * at the shape buffer and its texture coordinates at a fixed full-texture buffer. draw then emits
 * the four corners as one triangle strip, and disable turns both attributes off. The calls run in
 * the order setShape, enable, draw, disable, and the program is held only between enable and
 * disable.
 */
package ly.img.android.opengl.canvas

import android.opengl.GLES20.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw

/** A quad drawn as a triangle strip, corners lt, lb, rt, rb; the texture covers it whole. */
class GlLayerRect {
    /** The corners in clip space of the region. */
    val shapeCords = FloatArray(8)
    /** The corners relative to the background rect, 0..1. */
    val backgroundCords = FloatArray(8)
    private val shapeBuffer = buffer(shapeCords)
    private val textureBuffer = buffer(floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f))
    private var program: GlProgramStickerDraw? = null

    fun setShape(rect: MultiRect, transformation: Transformation?, region: MultiRect) {
        mapCorners(rect, transformation, region, shapeCords)
        // Turns 0..1 fractions into clip space and flips y, because region fractions run downwards
        // while clip-space y runs upwards: an x of 0.25 becomes -0.5 and a y of 0.25 becomes 0.5.
        for (i in 0 until 8) shapeCords[i] = if (i % 2 == 0) shapeCords[i] * 2f - 1f else 1f - shapeCords[i] * 2f
        shapeBuffer.put(shapeCords).position(0)
    }

    /**
     * Unlike setShape, the result stays as 0..1 fractions with y pointing down.
     */
    fun setBackgroundTexture(rect: MultiRect, transformation: Transformation?, backgroundRect: MultiRect) =
        mapCorners(rect, transformation, backgroundRect, backgroundCords)

    /** Uses the program and binds its position and texture coordinate attributes. */
    fun enable(program: GlProgramStickerDraw) {
        this.program = program
        program.use()
        glEnableVertexAttribArray(program.positionLocation)
        glVertexAttribPointer(program.positionLocation, 2, GL_FLOAT, false, 0, shapeBuffer)
        glEnableVertexAttribArray(program.textureCoordinateLocation)
        glVertexAttribPointer(program.textureCoordinateLocation, 2, GL_FLOAT, false, 0, textureBuffer)
    }

    fun draw() = glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)

    fun disable() {
        program?.run {
            glDisableVertexAttribArray(positionLocation)
            glDisableVertexAttribArray(textureCoordinateLocation)
        }
        program = null
    }

    /** The corners of [rect], mapped by [transformation], as fractions of [target]. */
    private fun mapCorners(rect: MultiRect, transformation: Transformation?, target: MultiRect, cords: FloatArray) {
        rect.getEdges(cords)
        transformation?.mapPoints(cords)
        for (i in 0 until 8 step 2) {
            // Example: a target with left 100 and width 200 turns x 150 into 0.25.
            cords[i] = (cords[i] - target.left) / target.width
            cords[i + 1] = (cords[i + 1] - target.top) / target.height
        }
    }

    /**
     * Eight floats in a direct buffer of 32 bytes in native order, the form in which GL reads
     * client-side vertex arrays.
     */
    private fun buffer(cords: FloatArray) =
        ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(cords).position(0) }
}
