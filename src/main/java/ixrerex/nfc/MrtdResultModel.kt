/*
 * Wraps the outcome of a chip read as an MrtdDataModel: the list of check results, the raw data
 * and the MRZ text. The constructor splits the MRZ text into lines. The check getters find one
 * result by type through findResult and report its status ordinal, while the personal-data getters
 * read fields from the MRZInfo held in rawData. getVerificationStatus combines all results into a
 * single status.
 */
package ixrerex.nfc

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.IxrerexMrzData
import com.ixrerex.core.enums.EMRTDStatus
import com.ixrerex.core.models.MrtdDataModel

import java.util.Date
import java.util.SortedMap

import org.jmrtd.lds.icao.MRZInfo

@PersistWith("MrtdDataModel")
internal class MrtdResultModel(
    val readResults: List<MrtdCheckResult>,
    val rawData: MrtdRawData?,
    override val mrzString: String?
) : MrtdDataModel {

    override val mrzData: IxrerexMrzData = IxrerexMrzData()

    /**
     * Read again from rawData on each access; null when rawData or its MRZInfo is missing.
     */
    val mrzInfo: MRZInfo? get() = rawData?.mrzInfo()

    init {
        if (mrzString != null && rawData != null) {
            // Lines are filled only when both the text and the raw data exist. Document type 1
            // takes three fixed 30-character lines, so the text must hold at least 90 characters.
            // Any other type is split in half, with the second line taking the odd character: 89
            // characters give 44 and 45.
            if (rawData.mrzInfo()?.documentType == 1) {
                mrzData.mrzLine1 = mrzString.substring(0, 30)
                mrzData.mrzLine2 = mrzString.substring(30, 60)
                mrzData.mrzLine3 = mrzString.substring(60, 90)
            } else {
                mrzData.mrzLine1 = mrzString.substring(0, mrzString.length / 2)
                mrzData.mrzLine2 = mrzString.substring(mrzString.length / 2)
                mrzData.mrzLine3 = null
            }
            // All five validity flags are set true whenever the lines are filled; no check digit
            // is computed here.
            mrzData.setDobValid(true)
            mrzData.setIdNumberValid(true)
            mrzData.setExpiryDateValid(true)
            mrzData.setPersonalNumberValid(true)
            mrzData.setCompositeValid(true)
        }
    }

    fun findResult(state: MrtdCheckType): MrtdCheckResult? {
        for (mrtdCheckResult in readResults) {
            if (mrtdCheckResult.checkType() == state) {
                return mrtdCheckResult
            }
        }
        return null
    }

    fun getCheckCode(state: MrtdCheckType): Int {
        val status = findResult(state)?.status()
        // Gives 2 when there is no result or no status for that type; otherwise gives the status's
        // ordinal.
        return status?.ordinal ?: 2
    }

    override fun getActiveAuthResult(): Int {
        return getCheckCode(MrtdCheckType.ACTIVE_AUTH_CHECK)
    }

    override fun getBacCheckResult(): Int {
        return getCheckCode(MrtdCheckType.BAC_CHECK)
    }

    override fun getDscCheckResult(): Int {
        return getCheckCode(MrtdCheckType.PASSIVE_AUTH_DSC_CHECK)
    }

    override fun getEncodedDataItems(): IntArray? {
        return rawData?.encodedDataItems()
    }

    override fun getHtCheckResults(): Map<String, Int>? {
        return findResult(MrtdCheckType.PASSIVE_AUTH_HASH_CHECK)?.let {
            // A sorted map with string keys orders data groups as text, so 1, 11, 2. The details
            // must be non-null and map data-group numbers to statuses, or the !! or the cast
            // throws.
            val results = sortedMapOf<String, Int>()
            @Suppress("UNCHECKED_CAST")
            val hashResults = it.details()!! as SortedMap<Int, MrtdCheckStatus>
            for ((dg, status) in hashResults) {
                results[dg.toString()] = status.ordinal
            }
            results
        }
    }

    override fun getIssuingDate(): Date? {
        return rawData?.documentDetails()?.issuingDate
    }

    override fun getMrzFirstName(): String? {
        return mrzInfo?.secondaryIdentifier?.run {
            var start = 0
            var end = length - 1
            var beginFound = false

            // Trim leading and trailing whitespace and control characters
            val value = replace("<", " ")
            // The loop first moves start past leading characters at or below 0x20, then moves end
            // back past trailing ones. Replacing '<' with a space keeps the length, so the indices
            // still fit value, and "ANNA<MARIA<<<" yields "ANNA MARIA". A name made only of filler
            // leaves start past end and gives an empty string.
            while (start <= end) {
                val c = if (!beginFound) value[start] else value[end]
                val isWhiteSpace = c.code <= 0x0020

                if (!beginFound) {
                    if (!isWhiteSpace) {
                        beginFound = true
                    } else {
                        start++
                    }
                } else {
                    if (isWhiteSpace) {
                        end--
                    } else {
                        break
                    }
                }
            }

            value.subSequence(start, end + 1).toString()
        }
    }

    override fun getMrzIdNumber(): String? {
        return mrzInfo?.documentNumber
    }

    override fun getMrzIssuingCountry(): String? {
        return mrzInfo?.issuingState
    }

    override fun getMrzLastName(): String? {
        return mrzInfo?.primaryIdentifier
    }

    override fun getMrzOriginatingCountry(): String? {
        return mrzInfo?.nationality
    }

    override fun getMrzPersonalNumber(): String? {
        return mrzInfo?.personalNumber
    }

    override fun getPlaceOfBirth(): String? {
        return rawData?.personalDetails()?.placeOfBirth?.run {
            val sb = StringBuilder()
            // Appends each element of placeOfBirth in order, with no separator.
            for (c in this) {
                sb.append(c)
            }
            sb.toString()
        }
    }

    override fun getRootCertCheck(): Int {
        return getCheckCode(MrtdCheckType.PASSIVE_AUTH_ROOT_CERT_CHECK)
    }

    override fun getVerificationStatus(): EMRTDStatus {
        // Only authentication results whose status is available change the outcome, and once the
        // outcome is DENIED it stays DENIED. For example, DSC passed, hash failed and root passed
        // gives DENIED. A BAC error forces DENIED at any point; with no such results the outcome
        // stays NOT_AVAILABLE.
        var status = EMRTDStatus.NOT_AVAILABLE
        if (readResults.isNotEmpty()) {
            for (mrtdCheckResult in readResults) {
                when (mrtdCheckResult.checkType()) {
                    MrtdCheckType.PASSIVE_AUTH_DSC_CHECK,
                    MrtdCheckType.PASSIVE_AUTH_HASH_CHECK,
                    MrtdCheckType.PASSIVE_AUTH_ROOT_CERT_CHECK,
                    MrtdCheckType.ACTIVE_AUTH_CHECK -> {
                        if (status != EMRTDStatus.DENIED && mrtdCheckResult.status() != MrtdCheckStatus.NOT_AVAILABLE) {
                            status = if (mrtdCheckResult.hasFailed()) {
                                EMRTDStatus.DENIED
                            } else {
                                EMRTDStatus.VERIFIED
                            }
                        }
                    }
                    MrtdCheckType.BAC_CHECK -> if (mrtdCheckResult.hasError()) status = EMRTDStatus.DENIED
                    else -> {}
                }
            }
        }
        return status
    }
}
