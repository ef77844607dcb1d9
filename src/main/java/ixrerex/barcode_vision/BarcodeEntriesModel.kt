/*
 * Collects pairs of barcode format name and raw bytes. When any exist, they are added to the
 * request JSON under "barcodes", each as an object with the format and its bytes Base64-encoded
 * without line breaks.
 */
package ixrerex.barcode_vision

import android.util.Base64
import com.ixrerex.commons.PersistWith
import com.ixrerex.core.models.DocumentDataModel
import com.ixrerex.core.models.ScanPartModel
import org.json.JSONArray
import org.json.JSONObject

@PersistWith("BarcodeDataModel")
internal class BarcodeEntriesModel : DocumentDataModel() {
    val barcodeEntries = mutableListOf<Pair<String, ByteArray>>()

    override fun fillRequest(request: JSONObject, scanPart: ScanPartModel) {
        super.fillRequest(request, scanPart)
        // With an empty list the request gets no "barcodes" key at all.
        if (barcodeEntries.isEmpty()) {
            return
        }
        val barcodeArr = JSONArray(
            barcodeEntries.map { entry -> barcodeToJson(entry) }
        )

        appendValue(request, "barcodes", barcodeArr)
    }

    fun barcodeToJson(barcode: Pair<String, ByteArray>): JSONObject {
        return JSONObject().run {
            put("format", barcode.first)
            put("data", Base64.encodeToString(barcode.second, Base64.NO_WRAP))
        }
    }
}
