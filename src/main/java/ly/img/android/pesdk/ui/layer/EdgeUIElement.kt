/*
 * Mutable position and dp radius of one handle, identified by its id.
 */
package ly.img.android.pesdk.ui.layer

/** A round handle at ([worldX], [worldY]) in image coordinates, drawn with [radiusInDp]. */
open class EdgeUIElement(val id: Int) {
    var worldX = 0f
    var worldY = 0f
    var radiusInDp = 6f
}
