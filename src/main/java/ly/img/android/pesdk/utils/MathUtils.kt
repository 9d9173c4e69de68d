/*
 * Clamps through Kotlin's coerceIn, which throws IllegalArgumentException when min is greater than
 * max.
 */
package ly.img.android.pesdk.utils

object MathUtils {
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float) = value.coerceIn(min, max)

    @JvmStatic
    fun clamp(value: Double, min: Double, max: Double) = value.coerceIn(min, max)
}

fun clamp(value: Double, min: Double, max: Double) = MathUtils.clamp(value, min, max)

fun Int.clamp(min: Int, max: Int) = coerceIn(min, max)
