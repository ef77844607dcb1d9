/*
 * The reader thread and the main thread share three things: the subscriber list, the running flag
 * and the cancelled flag. execute must come after subscribe, because each update is handed only to
 * the subscribers present when it is posted. The step variable follows the read, so a failure
 * names the step that was running. The files map holds the exact bytes of each data group that was
 * read, so the hash check digests what was parsed.
 */
package ixrerex.nfc

import android.os.Handler
import android.os.Looper
import com.ixrerex.core.model.SubscriberWithUpdate
import ixrerex.nfc.MrtdCheckStatus.FAILED
import ixrerex.nfc.MrtdCheckStatus.NOT_AVAILABLE
import ixrerex.nfc.MrtdCheckStatus.SUCCESSFUL
import ixrerex.nfc.MrtdCheckType.ACTIVE_AUTH_CHECK
import ixrerex.nfc.MrtdCheckType.ADDITIONAL_DATA
import ixrerex.nfc.MrtdCheckType.BAC_CHECK
import ixrerex.nfc.MrtdCheckType.FACE_IMAGE
import ixrerex.nfc.MrtdCheckType.INIT
import ixrerex.nfc.MrtdCheckType.PASSIVE_AUTH_DSC_CHECK
import ixrerex.nfc.MrtdCheckType.PASSIVE_AUTH_HASH_CHECK
import ixrerex.nfc.MrtdCheckType.PASSIVE_AUTH_ROOT_CERT_CHECK
import ixrerex.nfc.MrtdCheckType.READ_LDS
import net.sf.scuba.tlv.TLVInputStream
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSAttributes
import org.jmrtd.PassportService
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.SignedDataUtil
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Reads an eMRTD over a tag on its own thread: basic access control, the data groups (DG1, DG11,
 * DG12, DG15 and, when asked, DG2) and the SOD, then passive authentication (data group hashes,
 * the SOD's signature by the document signer, the document signer's certificate by a root
 * certificate of the country) and active authentication when the chip has a DG15. Each step goes
 * to the subscribers on the main thread as an update; a step that throws ends the read with
 * onError, a finished read ends with onResult(null).
 */
internal class PassportAuthenticator(
    private val certificates: CertificateStore,
    private val tag: NfcTagWrapper,
    private val accessSpec: TagAccessSpec
) {
    /**
     * Copy-on-write, so subscribers can be added or removed from any thread while a posted
     * callback is iterating.
     */
    private val subscribers = CopyOnWriteArrayList<SubscriberWithUpdate<MrtdCheckResult, MrtdCheckResult>>()
    /**
     * Every update and the final callback are posted here, so subscribers get them on the main
     * thread in the order they were posted.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set on the calling thread by execute and cleared on the main thread by finish.
     */
    @Volatile
    private var running = false

    /**
     * Written by cancel from any thread and read by the reader thread in update and by the main
     * thread in finish.
     */
    @Volatile
    private var cancelled = false

    fun subscribe(subscriber: SubscriberWithUpdate<MrtdCheckResult, MrtdCheckResult>) = subscribers.add(subscriber)

    fun unsubscribe(subscriber: SubscriberWithUpdate<MrtdCheckResult, MrtdCheckResult>) = subscribers.remove(subscriber)

    /**
     * True from execute until the last callback has been delivered.
     */
    fun isRunning() = running

    /**
     * Does not interrupt chip I/O. The read stops at its next update, which throws. Updates
     * already posted are still delivered, but the final callback is not.
     */
    fun cancel() {
        cancelled = true
    }

    fun execute() {
        running = true
        thread(name = "PassportAuthenticator") {
            // If doBAC throws, step is still BAC_CHECK, so onError receives
            // MrtdCheckResult(BAC_CHECK, FAILED, throwable).
            var step = INIT
            try {
                update(MrtdCheckResult(INIT, SUCCESSFUL))
                step = BAC_CHECK
                val service = PassportService(tag, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, true)
                service.open()
                // The applet must be selected before BAC. Every read after doBAC then goes through
                // the secure channel that BAC sets up.
                service.sendSelectApplet(false)
                service.doBAC(accessSpec.accessKey)
                update(MrtdCheckResult(BAC_CHECK, SUCCESSFUL))

                step = READ_LDS
                val files = HashMap<Int, ByteArray>()
                // Stores the raw bytes under the data group number and returns a fresh stream over
                // them, so the same bytes serve both the parser and the later hash check.
                fun read(dg: Int, fid: Short) = service.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE).readBytes().also { files[dg] = it }.inputStream()
                // The SOD is read first because its hash table lists the data groups the chip
                // holds. present is sorted ascending, for example [1, 2, 11, 15].
                val sod = SODFile(service.getInputStream(PassportService.EF_SOD, PassportService.DEFAULT_MAX_BLOCKSIZE))
                val present = sod.dataGroupHashes.keys.sorted()
                // DG1 is read whether or not it is listed, so a chip without it ends the read with
                // a READ_LDS failure.
                val mrz = DG1File(read(1, PassportService.EF_DG1)).mrzInfo
                update(MrtdCheckResult(READ_LDS, SUCCESSFUL, mrz.toString().replace("\n", "")))

                step = ADDITIONAL_DATA
                // Optional groups are read only when the SOD lists them. DG2 is also read only
                // when the spec asks for the image.
                val dg11 = if (11 in present) DG11File(read(11, PassportService.EF_DG11)) else null
                val dg12 = if (12 in present) DG12File(read(12, PassportService.EF_DG12)) else null
                val dg15 = if (15 in present) DG15File(read(15, PassportService.EF_DG15)) else null
                val dg2 = if (accessSpec.downloadImage && 2 in present) read(2, PassportService.EF_DG2) else null
                // Locale.ROOT keeps parsing independent of the device locale. A missing DG12 or
                // date gives null, while a date that cannot be parsed throws and fails
                // ADDITIONAL_DATA.
                val issued = dg12?.dateOfIssue?.let { SimpleDateFormat("yyyyMMdd", Locale.ROOT).parse(it) }
                update(MrtdCheckResult(ADDITIONAL_DATA, SUCCESSFUL, MrtdRawData(mrz, present.toIntArray(), DocumentDetails(issued), dg11)))

                step = PASSIVE_AUTH_HASH_CHECK
                // Uses the algorithm name taken from the SOD. A name the platform does not know
                // throws, which fails this step.
                val digest = MessageDigest.getInstance(sod.digestAlgorithm)
                // Each listed group maps to SUCCESSFUL on a matching hash, FAILED on a mismatch,
                // or NOT_AVAILABLE when it was never read. For example, groups [1, 2, 11, 14]
                // without the image give {1=S, 2=NA, 11=S, 14=NA}.
                val hashes = present.associateWith { dg ->
                    files[dg]?.let { if (digest.digest(it).contentEquals(sod.dataGroupHashes[dg])) SUCCESSFUL else FAILED } ?: NOT_AVAILABLE
                }.toSortedMap()
                // Only a mismatch fails the step; groups that were not read do not.
                update(MrtdCheckResult(PASSIVE_AUTH_HASH_CHECK, if (FAILED in hashes.values) FAILED else SUCCESSFUL, details = hashes))

                step = PASSIVE_AUTH_DSC_CHECK
                val signer = sod.docSigningCertificate
                // signedBy turns any exception into false, so a bad signature is reported as
                // FAILED without a throwable and the read goes on.
                update(MrtdCheckResult(PASSIVE_AUTH_DSC_CHECK, status(signedBy(sod, signer))))

                step = PASSIVE_AUTH_ROOT_CERT_CHECK
                // Tries each root certificate stored for the country, where verify throws on a
                // mismatch. An empty list gives false, so the step is FAILED.
                val issuedByRoot = certificates.getCertificates(accessSpec.country).any { root -> runCatching { signer.verify(root.publicKey) }.isSuccess }
                update(MrtdCheckResult(PASSIVE_AUTH_ROOT_CERT_CHECK, status(issuedByRoot)))

                step = ACTIVE_AUTH_CHECK
                // Without DG15 the step is NOT_AVAILABLE. An exception thrown by doAA is not
                // caught in activeAuth, so it ends the read with onError for this step.
                update(MrtdCheckResult(ACTIVE_AUTH_CHECK, dg15?.let { status(activeAuth(service, it.publicKey)) } ?: NOT_AVAILABLE))

                // FACE_IMAGE is reported only when DG2 was read. Decoding errors are caught and
                // sent as a FAILED update instead of ending the read.
                if (dg2 != null) {
                    step = FACE_IMAGE
                    val image = runCatching { DG2File(dg2).faceInfos.first().faceImageInfos.first().imageInputStream.readBytes() }
                    // On success the value is a pair of the detected MIME type and the image
                    // bytes.
                    update(image.fold({ MrtdCheckResult(FACE_IMAGE, SUCCESSFUL, ImageMimeTypes.of(it) to it) }, { MrtdCheckResult(FACE_IMAGE, FAILED, throwable = it) }))
                }
                // onResult(null) marks the end of a successful read; the results themselves
                // already went out as updates.
                finish { it.onResult(null) }
            } catch (e: CancellationException) {
                // Posts only to clear running. Since cancelled is true, no subscriber is called.
                finish { }
            } catch (e: Exception) {
                // Other exceptions, including parse and I/O failures, are turned into a FAILED
                // result for the current step, and that result is passed to onError.
                val error = MrtdCheckResult(step, FAILED, throwable = e)
                finish { it.onError(error) }
            } finally {
                // Runs on every path after finish has been posted. Because close cannot throw, it
                // never replaces the outcome.
                tag.close()
            }
        }
    }

    private fun status(passed: Boolean) = if (passed) SUCCESSFUL else FAILED

    /**
     * The cancellation check comes before posting, so no update is queued once cancel has been
     * seen.
     */
    private fun update(result: MrtdCheckResult) {
        if (cancelled) throw CancellationException()
        main.post { subscribers.forEach { it.onUpdate(result) } }
    }

    /**
     * running is cleared inside the posted block, after every earlier update, so isRunning stays
     * true until this last callback runs.
     */
    private fun finish(call: (SubscriberWithUpdate<MrtdCheckResult, MrtdCheckResult>) -> Unit) = main.post {
        running = false
        if (!cancelled) subscribers.forEach(call)
    }

    /**
     * The SOD's signed attributes are signed by the document signer and hold the digest of its
     * content (the data group hashes).
     */
    private fun signedBy(sod: SODFile, signer: X509Certificate): Boolean = runCatching {
        // Skips the outer tag and length of the encoded SOD, so the parser starts at the signed
        // data inside it.
        val signedData = SignedDataUtil.readSignedData(TLVInputStream(sod.encoded.inputStream()).apply { readTag(); readLength() })
        val attributes = SignedDataUtil.getSignerInfo(signedData).authenticatedAttributes
        // The messageDigest attribute holds its first value as an octet string. If it is missing,
        // the cast or lookup throws and the result is false.
        val messageDigest = AttributeTable(attributes)[CMSAttributes.messageDigest].attrValues.getObjectAt(0) as ASN1OctetString
        val content = SignedDataUtil.getContent(signedData).getEncoded(ASN1Encoding.DER)
        // Keeps a combined name such as "SHA256withRSA" as it is. Otherwise it builds one, for
        // example "SHA-256" and "RSA" give "SHA256withRSA".
        val algorithm = sod.digestEncryptionAlgorithm.let { if ("with" in it) it else sod.signerInfoDigestAlgorithm.replace("-", "") + "with" + it }
        // Two checks must both pass: the digest of the DER content must equal the attribute, and
        // the signer's key must verify the signature over the DER-encoded signed attributes. The
        // && skips the second check when the first fails.
        MessageDigest.getInstance(sod.signerInfoDigestAlgorithm).digest(content).contentEquals(messageDigest.octets) &&
            Signature.getInstance(algorithm).run { initVerify(signer); update(attributes.getEncoded(ASN1Encoding.DER)); verify(sod.encryptedDigest) }
    }.getOrDefault(false)

    /**
     * The chip signs a fresh challenge with the key of its DG15 (ECDSA, plain r||s).
     */
    private fun activeAuth(service: PassportService, key: PublicKey): Boolean {
        // Eight fresh random bytes for each read, so an earlier response cannot be replayed.
        val challenge = ByteArray(8).also { SecureRandom().nextBytes(it) }
        // doAA sits outside runCatching, so a chip error here propagates to execute.
        val response = service.doAA(key, "SHA-256", "SHA256withECDSA", challenge).response
        return runCatching {
            // Verification errors give false rather than an exception; for example, a key that is
            // not EC fails initVerify and is reported as FAILED.
            Signature.getInstance("SHA256withECDSAinP1363Format").run { initVerify(key); update(challenge); verify(response) }
        }.getOrDefault(false)
    }
}
