/*
 * Pixel size of an image; isZero is true when either side is 0.
 */
package ly.img.android.pesdk.backend.model

data class ImageSize(val width: Int, val height: Int) {
    val isZero get() = width == 0 || height == 0
}
