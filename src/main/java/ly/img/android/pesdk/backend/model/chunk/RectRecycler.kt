/*
 * Hands out a new Rect on every obtain call.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

object RectRecycler {
    @JvmStatic
    fun obtain() = Rect()
}
