/*
 * Owns a GL program that draws a texture through a colour matrix and paints a fixed colour outside
 * a rect. use builds or rebuilds the program whenever the sampler kind chosen by setProgramConfig
 * differs from the last build, then makes it current. The uniform setters look each location up by
 * name on every call, so they must follow use. Attribute locations 0 and 1 are bound before
 * linking, which is what lets GlLayerRect point its buffers at them.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix
import android.opengl.GLES20.*
import android.util.Log
import ly.img.android.opengl.textures.GlCanvasTexture

/**
 * Draws a premultiplied texture through an Android colour matrix; outside the range rect the colour is the
 * outside colour. Built on first [use]; a failed build is logged, not thrown.
 */
class GlProgramStickerDraw {
    private var isExternal = false
    /**
     * null until the first build, and null never equals isExternal, so the first use always
     * builds.
     */
    private var builtExternal: Boolean? = null
    private var program = 0
    val positionLocation = 0
    val textureCoordinateLocation = 1

    /** sampler2D or samplerExternalOES; switching rebuilds the program. */
    fun setProgramConfig(isExternalTexture: Boolean) { isExternal = isExternalTexture }

    fun use() {
        if (builtExternal != isExternal) build()
        glUseProgram(program)
    }

    fun setUniformImage(texture: GlCanvasTexture) {
        texture.bindTexture(0)
        glUniform1i(uniform("u_image"), 0)
    }

    /** The 4x5 matrix as a mat4 and an offset, the offset from 0..255 to 0..1. */
    fun setAndroidColorMatrix(matrix: ColorMatrix) {
        val a = matrix.array
        // GL reads the 16 floats column by column, so float number it takes row it % 4 and column
        // it / 4 of the 4x5 array; float 1, for example, is a[5], row 1 and column 0.
        glUniformMatrix4fv(uniform("u_matrix"), 1, false, FloatArray(16) { a[it % 4 * 5 + it / 4] }, 0)
        // The fifth column is the offset, given in 0..255 units, and is scaled here to the 0..1
        // range of the shader's colours.
        glUniform4f(uniform("u_offset"), a[4] / 255f, a[9] / 255f, a[14] / 255f, a[19] / 255f)
    }

    fun setUniformOutsideLineColor(color: FloatArray) = glUniform4fv(uniform("u_outside"), 1, color, 0)

    fun setUniformOutsideLineAspect(aspect: Float) = glUniform1f(uniform("u_aspect"), aspect)

    /** Centre and size of the inside rect, as fractions of the target. */
    fun setUniformOutsideRangeRect(x: Float, y: Float, width: Float, height: Float) =
        glUniform4f(uniform("u_range"), x, y, width, height)

    private fun uniform(name: String) = glGetUniformLocation(program, name)

    private fun build() {
        // A rebuild deletes the previous program first.
        if (builtExternal != null) glDeleteProgram(program)
        val fragment = if (!isExternal) FRAGMENT else
            "#extension GL_OES_EGL_image_external : require\n" + FRAGMENT.replace("sampler2D", "samplerExternalOES")
        val shaders = intArrayOf(compile(GL_VERTEX_SHADER, VERTEX), compile(GL_FRAGMENT_SHADER, fragment))
        program = glCreateProgram()
        shaders.forEach { glAttachShader(program, it) }
        // Binding before linking fixes the locations that positionLocation and
        // textureCoordinateLocation report.
        glBindAttribLocation(program, positionLocation, "a_position")
        glBindAttribLocation(program, textureCoordinateLocation, "a_texCoord")
        glLinkProgram(program)
        val status = IntArray(1)
        glGetProgramiv(program, GL_LINK_STATUS, status, 0)
        if (status[0] == 0) Log.e(TAG, "Link failed: " + glGetProgramInfoLog(program))
        // Shaders that are attached and linked can be deleted now; GL frees them together with the
        // program.
        shaders.forEach { glDeleteShader(it) }
        // Recorded after any link result, so use builds again only when the sampler kind changes.
        builtExternal = isExternal
    }

    private fun compile(type: Int, source: String) = glCreateShader(type).also {
        glShaderSource(it, source)
        glCompileShader(it)
        val status = IntArray(1)
        glGetShaderiv(it, GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) Log.e(TAG, "Compile failed: " + glGetShaderInfoLog(it))
    }

    private companion object {
        const val TAG = "GlProgramStickerDraw"

        // v_pos: 0..1 over the target, y down. The range test runs in aspect-corrected units.
        const val VERTEX = """attribute vec4 a_position;
attribute vec2 a_texCoord;
varying vec2 v_texCoord;
varying vec2 v_pos;
void main() {
  gl_Position = a_position;
  v_texCoord = a_texCoord;
  v_pos = vec2(a_position.x + 1.0, 1.0 - a_position.y) * 0.5;
}"""

        /**
         * Pixels outside the range rect take u_outside; the test scales x by u_aspect so that both
         * axes compare in equal units. Inside the rect, the texel is un-premultiplied, passed
         * through the matrix and offset, clamped, and premultiplied again; a zero alpha skips the
         * division.
         */
        const val FRAGMENT = """precision mediump float;
uniform sampler2D u_image;
uniform mat4 u_matrix;
uniform vec4 u_offset, u_outside, u_range;
uniform float u_aspect;
varying vec2 v_texCoord;
varying vec2 v_pos;
void main() {
  vec2 s = vec2(u_aspect, 1.0);
  if (any(greaterThan(abs(v_pos - u_range.xy) * s, u_range.zw * s * 0.5))) {
    gl_FragColor = u_outside;
  } else {
    vec4 c = texture2D(u_image, v_texCoord);
    if (c.a > 0.0) c.rgb /= c.a;
    c = clamp(u_matrix * c + u_offset, 0.0, 1.0);
    gl_FragColor = vec4(c.rgb * c.a, c.a);
  }
}"""
    }
}
