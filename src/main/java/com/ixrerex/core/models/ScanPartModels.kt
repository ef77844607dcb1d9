package com.ixrerex.core.models

import com.ixrerex.core.IxrerexMrzData
import com.ixrerex.core.enums.EMRTDStatus
import com.ixrerex.core.model.StaticModel
import com.ixrerex.sdk.enums.IxrerexScanStep
import java.util.Date

/**
 * scanStep is the last step sent to the host; it is null before the first step and after
 * ScanPart.reset.
 */
open class ScanPartModel : StaticModel {
    var scanStep: IxrerexScanStep? = null
}

class DigitalDocumentType(val type: String)

/**
 * What the user selected: a digital document type, or the country and variant of a physical ID.
 */
class SelectionModel(
    val digitalDocumentType: DigitalDocumentType = DigitalDocumentType(""),
    val country: Country = Country(null),
    val variant: DocumentVariant = DocumentVariant(mapOf())
)

/**
 * isoCode is null when no country was chosen, as in SelectionModel's default.
 */
class Country(val isoCode: String?)

class VariantPart(val nfc: Boolean)

/**
 * The parts of a document variant by credential part; a part it does not list has no NFC.
 */
class DocumentVariant(private val parts: Map<String, VariantPart>) {
    fun getPart(credentialPart: String) = parts[credentialPart] ?: VariantPart(false)
}

/**
 * One part of a physical ID (e.g. "PASSPORT"), its document data and the file the part saved.
 */
class PhysicalIdScanPartModel(val selectionModel: SelectionModel, val credentialPart: String, var documentData: MrzDataModel?) : ScanPartModel() {
    /**
     * mimeType and path start null and fileType starts empty, so readers must handle a part that
     * saved nothing.
     */
    val fileData = FileData()
}

class FileData {
    var mimeType: String? = null
    var fileType = ""
    var path: String? = null
}

/**
 * Document data read from an MRZ, with what the chip added to it.
 */
class MrzDataModel(val idNumber: String?, val dob: Date?, val expiryDate: Date?, var issuingCountry: String? = null) : DocumentDataModel() {
    /**
     * Starts as NOT_PERFORMED; setMrtdData does not change it.
     */
    var eMRTDStatus = EMRTDStatus.NOT_PERFORMED
    var issuingDate: Date? = null
    var placeOfBirth: String? = null
    var mrtdData: MrtdDataModel? = null
        private set
    var mrtdComplete = false
        private set

    /**
     * The only way to set mrtdData and mrtdComplete, so the two always change together; complete
     * false marks a partial chip read.
     */
    fun setMrtdData(data: MrtdDataModel, complete: Boolean) {
        mrtdData = data
        mrtdComplete = complete
    }
}

/**
 * What a chip read gave: its MRZ and the result code of each check (0 passed, 1 failed, 2 not done).
 */
interface MrtdDataModel {
    val mrzString: String?
    val mrzData: IxrerexMrzData
    fun getActiveAuthResult(): Int
    fun getBacCheckResult(): Int
    fun getDscCheckResult(): Int
    fun getEncodedDataItems(): IntArray?
    fun getHtCheckResults(): Map<String, Int>?
    fun getIssuingDate(): Date?
    fun getMrzFirstName(): String?
    fun getMrzIdNumber(): String?
    fun getMrzIssuingCountry(): String?
    fun getMrzLastName(): String?
    fun getMrzOriginatingCountry(): String?
    fun getMrzPersonalNumber(): String?
    fun getPlaceOfBirth(): String?
    fun getRootCertCheck(): Int
    fun getVerificationStatus(): EMRTDStatus
}

class DigitalIdScanPartModel(val selectionModel: SelectionModel) : ScanPartModel() {
    var result: String? = null
}

/**
 * A call's class and the parameters it was made with.
 */
class ApiCallDataModel<T>(val call: Class<*>, val data: Map<String, Any?>)

/**
 * BackendManager.uploadPart reads token from here when it builds the call, so the token must be
 * stored before an upload.
 */
class AuthorizationModel : StaticModel {
    var token = ""
    var sessionKey = ByteArray(0)
}
