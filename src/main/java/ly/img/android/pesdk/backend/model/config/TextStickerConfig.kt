/*
 * Carries the text, font, alignment and colours of a text layer. It writes them to a Parcel as
 * strings and ints, and CREATOR reads them back in the same order.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable

/**
 * The text of a text layer and how it looks. The host edits it and calls refreshConfig() on the settings.
 */
data class TextStickerConfig(
    var text: String,
    var font: FontAsset,
    var align: Paint.Align,
    var color: Int,
    var backgroundColor: Int
) : Parcelable {
    val typeface get() = font.typeface

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeString(font.fontPath)
        // The alignment is stored by its enum name and read back with valueOf.
        dest.writeString(align.name)
        dest.writeInt(color)
        dest.writeInt(backgroundColor)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextStickerConfig> {
            override fun createFromParcel(source: Parcel) = TextStickerConfig(
                source.readString()!!, FontAsset(source.readString()!!), Paint.Align.valueOf(source.readString()!!), source.readInt(), source.readInt()
            )

            override fun newArray(size: Int) = arrayOfNulls<TextStickerConfig>(size)
        }
    }
}
