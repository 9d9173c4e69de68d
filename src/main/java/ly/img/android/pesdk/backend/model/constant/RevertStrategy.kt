/*
 * Decides how ImglySettings.clone carries each value into the copy.
 */
package ly.img.android.pesdk.backend.model.constant

/**
 * How a settings value is carried over into a copy: [PRIMITIVE] shares it, [CLONE_REVERT] copies it.
 */
enum class RevertStrategy {
    PRIMITIVE,
    CLONE_REVERT
}
