/*
 * Runs the host end to end and prints the placement after setup and whether the preview and export
 * draws complete. It also prints hit tests at the view centre and near a corner, and the placement
 * after a one-pointer drag. In between, it draws the export bitmap and the edit overlay into a
 * 1080 x 720 bitmap and writes that bitmap as a PNG.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: what an editor does with the text layer. Run it with the README's example command;
 * `-Dexample.text=...` sets the text, `-Dexample.out=...` the folder of the PNG.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = EditorHost(System.getProperty("example.text") ?: "Hello world")
        val settings = host.settings
        fun placement() = "x=%.4f y=%.4f textSize=%.4f width=%.4f".format(
            settings.getStickerX(), settings.getStickerY(), settings.getStickerTextSize(), settings.stickerWidth)

        host.start()
        println("placement after setImageRect: ${placement()}")
        println("preview draw completed: ${host.drawPreview()}")
        println("export draw completed: ${host.drawExport()}")
        // Copied to ARGB_8888 before the overlay pass, so the screen drawing reads a bitmap of its
        // own.
        val export = host.layer.glTexture.bitmap!!.copy(Bitmap.Config.ARGB_8888, false)

        settings.isInEditMode = true
        val screen = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888)
        Canvas(screen).also {
            it.drawColor(Color.DKGRAY)
            it.drawBitmap(export, host.layer.imageToScreenUITransformation, null)
            host.layer.onDrawUI(it)
        }
        val out = File(System.getProperty("example.out") ?: "target/example").apply { mkdirs() }
        val png = File(out, "edit-overlay.png")
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // (540, 360) is the centre of the 1080 x 720 view; (5, 5) is 5 pixels in from its top-left
        // corner.
        println("hit test at text centre: ${host.layer.doRespondOnClick(host.tapAt(540f, 360f))}")
        println("hit test at view corner: ${host.layer.doRespondOnClick(host.tapAt(5f, 5f))}")
        // One pointer moves from the centre to (640, 410), a drag of (100, 50) screen pixels, and
        // is then released.
        host.gesture(floatArrayOf(540f, 360f), floatArrayOf(640f, 410f))
        println("placement after drag by (100, 50): ${placement()}")
        println("PNG: ${png.absolutePath}")
    }
}
