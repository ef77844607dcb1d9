package ixrerex.nfc

import org.jmrtd.AccessKeySpec
import org.jmrtd.BACKey
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.MRZInfo
import java.util.Date

/**
 * The steps of a chip read, in the order they are reported; the progress of a step follows its
 * ordinal.
 */
enum class MrtdCheckType {
    /**
     * The ordinal sets the order of the steps and their progress, so a new step goes where it
     * runs, not at the end.
     */
    INIT, BAC_CHECK, READ_LDS, ADDITIONAL_DATA, PASSIVE_AUTH_HASH_CHECK, PASSIVE_AUTH_DSC_CHECK,
    PASSIVE_AUTH_ROOT_CERT_CHECK, ACTIVE_AUTH_CHECK, FACE_IMAGE
}

/**
 * The ordinals are the result codes sent to the backend (0, 1, 2).
 */
enum class MrtdCheckStatus { SUCCESSFUL, FAILED, NOT_AVAILABLE }

/**
 * The outcome of one step, with what it read ([value]) or checked per item ([details]); a step
 * that failed on an exception carries it and is itself thrown to onError.
 */
class MrtdCheckResult(
    val type: MrtdCheckType,
    val status: MrtdCheckStatus,
    val value: Any? = null,
    val throwable: Throwable? = null,
    private val details: Any? = null,
    val isFinished: Boolean = false
) : Exception("$type: $status", throwable) {
    /**
     * With a throwable the text gains its toString in parentheses. Without one it equals the
     * exception message.
     */
    val description: String get() = "$type: $status" + (throwable?.let { " ($it)" } ?: "")

    fun checkType() = type
    fun status() = status
    fun details() = details
    /**
     * hasFailed and hasError are independent. A FAILED hash, signer or root check carries no
     * throwable, while a FAILED FACE_IMAGE result does.
     */
    fun hasFailed() = status == MrtdCheckStatus.FAILED
    fun hasError() = throwable != null

    override fun toString() = description
}

class DocumentDetails(val issuingDate: Date?)

/**
 * The chip's data beside the checks: MRZ, data groups present, issuing and personal details.
 */
class MrtdRawData(private val mrz: MRZInfo?, private val dataGroups: IntArray?, val issuingInfo: DocumentDetails?, private val personal: DG11File?) {
    fun mrzInfo() = mrz
    fun encodedDataItems() = dataGroups
    fun documentDetails() = issuingInfo
    fun personalDetails() = personal

    /**
     * Only the data group numbers and the issuing date are printed; the MRZ and the DG11 details
     * are left out.
     */
    override fun toString() = "MrtdRawData(dataGroups=${dataGroups?.toList()}, issued=${issuingInfo?.issuingDate})"
}

/**
 * How to open a tag's chip and what to read from it.
 */
interface TagAccessSpec {
    val country: String
    val downloadImage: Boolean
    val accessKey: AccessKeySpec
}

/**
 * Access to an eMRTD by basic access control, with the key from the document number and the birth
 * and expiry dates of its MRZ.
 */
class MrtdAccessSpec(documentNumber: String, dateOfBirth: Date, dateOfExpiry: Date, override val country: String, override val downloadImage: Boolean) : TagAccessSpec {
    /**
     * The key is built once here, from the document number and the two MRZ dates.
     */
    override val accessKey: AccessKeySpec = BACKey(documentNumber, dateOfBirth, dateOfExpiry)
}
