/*
 * Redraws a text layer's cached texture on a worker thread while holding the layer's cache lock.
 * It refreshes the worker-safe text drawer and sizes the texture to the layer's needed cache size.
 * It then clears the texture, scales the canvas so the text bounds fill it, and draws the text.
 * Whatever happens, it clears the loading flag and notifies the layer afterwards.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Color
import android.graphics.PorterDuff
import androidx.annotation.WorkerThread
import kotlin.concurrent.withLock
import ly.img.android.pesdk.utils.ThreadUtils.ReplaceThreadRunnable
import ly.img.android.pesdk.utils.clamp

class TextGlLayerReplaceRunnable(name: String, val textLayer: TextGlLayer) : ReplaceThreadRunnable(name) {
    @WorkerThread
    override fun run() {
        textLayer.loadPictureCacheTaskLock.withLock {
            try {
                if (!textLayer.isSetupDone()) return
                val safeTextDrawer = textLayer.textDrawer.workerSafe.update()
                val paintedLayout = safeTextDrawer.obtainRealRectWithBounds()
                // Each side is clamped to the range 1 to MAXIMUM_TEXTURE_SIZE before it is used as
                // the texture size.
                val cacheWidth = textLayer.neededCacheSize[0].clamp(1, TextGlLayer.MAXIMUM_TEXTURE_SIZE)
                val cacheHeight = textLayer.neededCacheSize[1].clamp(1, TextGlLayer.MAXIMUM_TEXTURE_SIZE)

                if (cacheWidth >= 1 && cacheHeight >= 1) {
                    textLayer.glTexture.also { texture ->
                        texture.setSize(width = cacheWidth, height = cacheHeight)
                        texture.lockCanvas()?.run {
                            try {
                                drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                                // This scales the canvas so the text layout fills the cache. For
                                // example, a 200-wide layout drawn into a 400-wide cache gets an x
                                // scale of 2.
                                scale(cacheWidth / paintedLayout.width(), cacheHeight / paintedLayout.height())
                                textLayer.drawText(
                                    canvas = this,
                                    config = textLayer.settings.stickerConfig,
                                    workerSafe = safeTextDrawer,
                                )
                            } finally {
                                texture.unlock()
                            }
                        }
                    }
                    textLayer.isInitialTextureRendered = true
                }
                paintedLayout.recycle()
            } finally {
                // This also runs after the early return above, so a skipped render still clears
                // the loading flag and notifies the layer.
                textLayer.isCacheLoading = false
                textLayer.afterTextureUpdated()
            }
        }
    }
}
