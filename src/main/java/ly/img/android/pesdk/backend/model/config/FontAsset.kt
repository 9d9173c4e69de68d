/*
 * Loads the typeface from the file path once, when typeface is first read.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Typeface

/**
 * A font file; its typeface is loaded on first use.
 */
data class FontAsset(val fontPath: String) {
    val typeface: Typeface by lazy { Typeface.createFromFile(fontPath) }
}
