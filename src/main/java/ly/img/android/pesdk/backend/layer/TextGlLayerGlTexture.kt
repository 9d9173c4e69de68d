/*
 * Creates a new canvas-backed GL texture with GL_LINEAR behaviour each time it is invoked.
 */
package ly.img.android.pesdk.backend.layer

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlCanvasTexture

internal object TextGlLayerGlTexture : () -> GlCanvasTexture {
    override fun invoke(): GlCanvasTexture = GlCanvasTexture().also { it.setBehave(GLES20.GL_LINEAR) }
}
