/*
 * Tests the barcode extraction client end to end through CameraRun. A card with a barcode is drawn
 * on the file camera, frames are fed, and the tests check the stored result, the published updates
 * and the JSON request the result fills. In a main extraction, a read barcode ends the extraction
 * with a shot and a saved image. In a sub-extraction, the client buffers only PDF417 and QR
 * entries, keeps feeding, and passes its buffer to the subscriber's merge. Configuring the client
 * with a digital-ID model leaves it unconfigured.
 */
package ixrerex.barcode_vision

import android.graphics.Bitmap
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.extraction.SubExtractionSubscriber
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.models.DigitalDocumentType
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.models.SelectionModel
import ixrerex.core.PluginModule
import ixrerex.detection.CameraRun
import java.awt.Rectangle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarcodeExtractionTest {
    /**
     * Card area inside the 480 x 640 preview that CameraRun.open draws; every camera test in this
     * class puts its barcode in it.
     */
    private val card = Rectangle(40, 200, 400, 240)

    @Test
    fun readsTheBarcodeSavesTheShotAndFillsTheRequest() = CameraRun(PluginModule.BARCODE_VISION).use { run ->
        run.feed(run.open(card, "ID;DOE;JOHN"), 3)
        val result = run.part.result as BarcodeEntriesModel
        // Each entry pairs a format name with raw bytes, which are turned back into text to
        // compare with what was drawn.
        assertEquals(listOf("PDF417" to "ID;DOE;JOHN"), result.barcodeEntries.map { it.first to String(it.second) })
        // An exact list: a main extraction publishes the shot and then the saved image, and no
        // other update state.
        assertEquals(listOf(ExtractionUpdateState.shotTaken, ExtractionUpdateState.saveImage), run.updates.map { it.state })
        // False here means the read ended the extraction, which is also the condition that stops
        // CameraRun.feed.
        assertFalse(run.client.dataExtraction)
        val request = JSONObject()
        result.fillRequest(request, run.part.scanPartModel)
        val barcode = request.getJSONArray("barcodes").getJSONObject(0)
        assertEquals("PDF417", barcode.getString("format"))
        // The request carries the bytes Base64-encoded, so decoding gives back the drawn text.
        assertEquals("ID;DOE;JOHN", String(Base64.decode(barcode.getString("data"), Base64.DEFAULT)))
        // no barcodes: no "barcodes" key
        assertFalse(JSONObject().also { BarcodeEntriesModel().fillRequest(it, run.part.scanPartModel) }.has("barcodes"))
    }

    @Test
    fun mainExtractionTakesOtherFormats() = CameraRun(PluginModule.BARCODE_VISION).use { run ->
        run.feed(run.open(card, "A-123", BarcodeFormat.CODE_128), 3)
        // A CODE_128 barcode is still accepted in a main extraction, but its format is reported as
        // "UNKNOWN".
        assertEquals("UNKNOWN", (run.part.result as BarcodeEntriesModel).barcodeEntries.single().first)
    }

    @Test
    fun subExtractionKeepsEachBarcodeOnceReportsFalseAndMergesIntoTheParent() = CameraRun(PluginModule.BARCODE_VISION).use { run ->
        val client = run.client as BarcodeExtractionClient
        // Empty parent result that the subscriber is asked to merge into.
        val parent = object : StaticModel {}
        var merged: Pair<StaticModel, StaticModel?>? = null
        // Records the parent and sub-model it receives and returns the parent unchanged, so the
        // identity of mergeWith's return can be checked.
        val subscriber = SubExtractionSubscriber { p, sub -> merged = p to sub; p }
        client.isSubExtraction = true
        // The client is reconfigured with sub-extraction already on, and the subscriber is
        // attached afterwards.
        client.configure(run.part.controller.dataManager, run.part.scanPartModel)
        client.subscriber = subscriber
        val camera = run.open(card, "https://example.invalid/qr", BarcodeFormat.QR_CODE)
        run.feed(camera, 3)
        // In a sub-extraction a read barcode does not end the extraction, so all three frames are
        // fed.
        assertTrue(client.dataExtraction) // the parent goes on
        // A single entry although three frames decoded the same QR code: repeats are not added
        // again.
        assertEquals(listOf("QR"), client.barcodeBuffer.barcodeEntries.map { it.first })
        assertNull(subscriber.update) // no shot in a sub-extraction
        assertSame(parent, subscriber.mergeWith(parent))
        // The merge received the client's own buffer object as the sub-model.
        assertSame(client.barcodeBuffer, merged!!.second)
        // only PDF417 and QR in a sub-extraction
        client.barcodeBuffer.barcodeEntries.clear()
        // A CODE_128 card is ignored in a sub-extraction, so the cleared buffer stays empty after
        // two frames.
        run.feed(run.open(card, "A-123", BarcodeFormat.CODE_128), 2)
        assertTrue(client.barcodeBuffer.barcodeEntries.isEmpty())
    }

    @Test
    fun subscriberRecyclesSavedImagesAndKeepsErrors() {
        val subscriber = SubExtractionSubscriber { p, _ -> p }
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        subscriber.onUpdate(com.ixrerex.core.extraction.ExtractionUpdateInterface.build(ExtractionUpdateState.saveImage, bitmap))
        // The subscriber does not keep saved images; it recycles the bitmap when the saveImage
        // update arrives.
        assertTrue(bitmap.isRecycled)
        val error = IllegalStateException()
        subscriber.onError(error)
        assertSame(error, subscriber.error)
        subscriber.clear()
        // clear drops the stored error.
        assertNull(subscriber.error)
    }

    @Test
    fun wrongConfigurationModelLeavesItUnconfigured() = CameraRun(PluginModule.BARCODE_VISION).use { run ->
        val client = run.client as BarcodeExtractionClient
        // With CameraRun's default physical ID model, the client is configured and ready for
        // frames.
        assertTrue(client.isConfigured && client.shouldFeed())
        // A DigitalIdScanPartModel for document type "mdl"; the barcode client is expected to
        // reject it and stop taking frames.
        client.configure(run.part.controller.dataManager, DigitalIdScanPartModel(SelectionModel(DigitalDocumentType("mdl"))))
        assertFalse(client.isConfigured || client.shouldFeed())
    }
}
