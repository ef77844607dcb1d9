package ixrerex.stub

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import java.awt.Color
import java.awt.Shape
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * A stand-in for the device camera: its preview shows an image file, which it delivers frame
 * after frame to an extraction client as NV21 frames (preview size = image size = surface size),
 * with the timestamps it is given.
 */
class FileCamera(file: File, private val portrait: Boolean = true) {
    private val image = ImageIO.read(file)
    private val width = image.width and 1.inv()
    private val height = image.height and 1.inv()
    val previewProperties = PreviewProperties(Size(width, height), Size(width, height))
    private val nv21 = ByteArray(width * height * 3 / 2).also { out ->
        for (y in 0 until height) for (x in 0 until width) {
            val c = image.getRGB(x, y)
            val r = c shr 16 and 0xFF
            val g = c shr 8 and 0xFF
            val b = c and 0xFF
            out[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            if (y % 2 == 0 && x % 2 == 0) {
                val uv = width * height + (y / 2) * width + x
                out[uv] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                out[uv + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
            }
        }
    }

    fun deliver(client: ExtractionClient, timestampNs: Long) =
        client.onFrame(Frame(ImageSource(width, height, yuv = nv21.copyOf()), Frame.MetaData(timestampNs, portrait)))

    companion object {
        /**
         * Draws a test document into a PNG: a light card of [shape] on a dark background, with a
         * coloured photo box and, when given, [barcode] as a [format] barcode on the card.
         */
        fun drawDocument(file: File, width: Int, height: Int, shape: Shape, barcode: String? = null, format: BarcodeFormat = BarcodeFormat.PDF_417): File {
            val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = Color(30, 30, 40)
            g.fillRect(0, 0, width, height)
            g.color = Color(235, 235, 225)
            g.fill(shape)
            val card = shape.bounds
            g.color = Color(60, 110, 180)
            g.fillRect(card.x + card.width / 16, card.y + card.height / 6, card.width / 4, card.height / 2)
            if (barcode != null) {
                val w = card.width * 5 / 8
                val h = if (format == BarcodeFormat.PDF_417) card.height / 3 else w
                val m = MultiFormatWriter().encode(barcode, format, w, h)
                val left = card.x + card.width * 5 / 16
                val top = card.y + (card.height - m.height) / 2
                for (y in 0 until m.height) for (x in 0 until m.width) if (m[x, y]) img.setRGB(left + x, top + y, 0)
            }
            g.dispose()
            ImageIO.write(img, "png", file)
            return file
        }
    }
}
