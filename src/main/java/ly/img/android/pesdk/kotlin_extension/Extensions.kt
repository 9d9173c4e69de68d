package ly.img.android.pesdk.kotlin_extension

/**
 * The larger of this value and [min].
 */
fun Float.butMin(min: Float) = if (this < min) min else this
