/*
 * Lets one thread draw into a bitmap through a Canvas and the GL thread upload the result as a 2D
 * texture. A single lock guards the bitmap: setSize and lockCanvas hold it, and unlock marks the
 * bitmap dirty before it releases the lock. updateTexture only tries the lock, so a frame never
 * waits for drawing to finish; it uploads a dirty bitmap and reports whether any upload has
 * happened yet. The GL texture name is created on the first bindTexture, which updateTexture also
 * calls, so these calls belong on the thread that owns the GL context.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20.*
import android.opengl.GLUtils
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A bitmap with a canvas, uploaded into a GL texture. Drawing may run on a worker thread; while it does,
 * [updateTexture] keeps the last upload.
 */
class GlCanvasTexture {
    /** The current bitmap, null until a size is set. */
    var bitmap: Bitmap? = null
        private set
    val isExternalTexture = false
    private val lock = ReentrantLock()
    private val handle by lazy { IntArray(1).also { glGenTextures(1, it, 0) }[0] }
    private var filter = GL_LINEAR
    private var isDirty = false
    /**
     * Volatile because the early return in updateTexture reads it without holding the lock.
     */
    @Volatile private var hasContent = false

    /** The min and mag filter of the texture. */
    fun setBehave(filter: Int) { this.filter = filter }

    /** Makes a new bitmap only when the size changes; a size with an empty side has none. */
    fun setSize(width: Int, height: Int) = lock.withLock {
        val old = bitmap
        if (old == null || old.width != width || old.height != height) {
            old?.recycle()
            bitmap = if (width > 0 && height > 0) Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) else null
        }
    }

    /** A canvas on the bitmap, or null when no size was set; each canvas needs an [unlock]. */
    fun lockCanvas(): Canvas? {
        lock.lock()
        // When there is no bitmap the lock is released here, so a caller that gets null must not
        // call unlock.
        return bitmap?.let { Canvas(it) } ?: null.also { lock.unlock() }
    }

    fun unlock() {
        isDirty = true
        lock.unlock()
    }

    /** Uploads what was drawn since the last upload; false while the texture holds nothing drawn. */
    fun updateTexture(): Boolean {
        // While another thread holds the lock to draw, the texture keeps its previous upload, and
        // the result reports whether one exists.
        if (!lock.tryLock()) return hasContent
        try {
            val bitmap = bitmap
            if (isDirty && bitmap != null) {
                bindTexture(0)
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter)
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter)
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
                GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0)
                isDirty = false
                hasContent = true
            }
        } finally {
            lock.unlock()
        }
        return hasContent
    }

    /** Binds the texture to texture unit [slot]. */
    fun bindTexture(slot: Int) {
        glActiveTexture(GL_TEXTURE0 + slot)
        glBindTexture(GL_TEXTURE_2D, handle)
    }
}
