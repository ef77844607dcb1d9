package ixrerex.stub

import android.nfc.INfcTag
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.Util
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.imageio.ImageIO

/**
 * A stand-in for an ePassport chip, a device: the NFC tag a reader discovers ([tag]) and the chip
 * behind its ISO-DEP link, answering the ICAO 9303 commands a reader sends: SELECT, GET CHALLENGE
 * and EXTERNAL AUTHENTICATE (basic access control with the keys of its MRZ), then under 3DES secure
 * messaging SELECT, READ BINARY and INTERNAL AUTHENTICATE (active authentication, ECDSA). Its data
 * groups (DG1 MRZ, DG2 face JPEG, DG11 place of birth, DG12 date of issue, DG15) and SOD are made
 * when it is built, with keys made then: the SOD is signed by a document signer whose certificate
 * is issued by [rootCertificate], the country's root (CSCA) for the CDN to serve. The chip leaves
 * the field after [lostAfter] commands; [commands] counts what it received.
 */
class PassportChipStub(
    val mrz: MRZInfo,
    placeOfBirth: String = "ANYTOWN",
    dateOfIssue: String = "20220115"
) : INfcTag.Stub() {
    val faceImage: ByteArray = ByteArrayOutputStream().also {
        val image = BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run { color = Color(200, 160, 130); fillOval(4, 4, 16, 24) }
        ImageIO.write(image, "jpg", it)
    }.toByteArray()
    val rootCertificate: X509Certificate
    private val aaKey = ecKeys()
    private val files = HashMap<Int, ByteArray>()
    var lostAfter = Int.MAX_VALUE
    @Volatile
    var commands = 0
        private set

    private val bacSeed = Util.computeKeySeed(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, "SHA-1", true)
    private var rndIc = ByteArray(8)
    private var ksEnc: SecretKey? = null
    private var ksMac: SecretKey? = null
    private var ssc = 0L
    private var selected = 0

    init {
        val root = ecKeys()
        val signer = ecKeys()
        rootCertificate = certificate("CN=CSCA,C=${mrz.issuingState}", "CN=CSCA,C=${mrz.issuingState}", root.public, root.private)
        val signerCertificate = certificate("CN=Document Signer,C=${mrz.issuingState}", "CN=CSCA,C=${mrz.issuingState}", signer.public, root.private)
        val face = FaceImageInfo(null, null, 0, 0, 0, intArrayOf(0, 0, 0), intArrayOf(0, 0, 0), FaceImageInfo.FACE_IMAGE_TYPE_BASIC,
            FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, 0, 0, 0, arrayOf(), 24, 32, faceImage.inputStream(), faceImage.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG)
        val groups = mapOf(
            1 to DG1File(mrz).encoded,
            2 to DG2File(listOf(FaceInfo(listOf(face)))).encoded,
            11 to DG11File(null, null, null, null as Date?, listOf(placeOfBirth), null, null, null, null, null, null, null, null).encoded,
            12 to DG12File(null, dateOfIssue, null, null, null, null, null, null as String?, null).encoded,
            15 to DG15File(aaKey.public).encoded
        )
        groups.forEach { (dg, bytes) -> files[0x0100 + dg] = bytes }
        val hashes = groups.mapValues { MessageDigest.getInstance("SHA-256").digest(it.value) }
        files[0x011D] = SODFile("SHA-256", "SHA256withECDSA", hashes, signer.private, signerCertificate).encoded
    }

    /**
     * The tag as the NFC service hands it to a reader-mode callback: ISO-DEP, served by this chip.
     */
    val tag: Tag get() = Tag(byteArrayOf(8, 1, 2, 3), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 1, 0L, this)

    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (++commands > lostAfter) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, if (data[0].toInt() and 0x0C == 0x0C) secured(data) else plain(data))
    }

    private fun plain(apdu: ByteArray): ByteArray {
        val lc = if (apdu.size > 5) apdu[4].toInt() and 0xFF else 0
        val le = if (apdu.size == 5) apdu[4].toInt() and 0xFF else if (apdu.size > 5 + lc) apdu[5 + lc].toInt() and 0xFF else 0
        return execute(apdu[1], apdu[2].toInt() and 0xFF, apdu[3].toInt() and 0xFF, apdu.copyOfRange(5.coerceAtMost(apdu.size), 5 + lc), le)
    }

    private fun execute(ins: Byte, p1: Int, p2: Int, data: ByteArray, le: Int): ByteArray {
        val secure = ksEnc != null
        return when (ins.toInt() and 0xFF) {
            0xA4 -> when {
                p1 == 4 -> sw(if (data.contentEquals(MRTD_APPLET)) 0x9000 else 0x6A82)
                !secure -> sw(0x6982)
                else -> ((data[0].toInt() and 0xFF) shl 8 or (data[1].toInt() and 0xFF)).let { fid ->
                    if (fid in files) sw(0x9000).also { selected = fid } else sw(0x6A82)
                }
            }
            0x84 -> ByteArray(8).also { SecureRandom().nextBytes(it); rndIc = it } + sw(0x9000)
            0x82 -> mutualAuthenticate(data)
            0xB0 -> {
                val file = files[selected] ?: return sw(if (secure) 0x6986 else 0x6982)
                val offset = p1 shl 8 or p2
                if (offset >= file.size) sw(0x6B00) else file.copyOfRange(offset, minOf(file.size, offset + if (le == 0) 256 else le)) + sw(0x9000)
            }
            0x88 -> if (!secure) sw(0x6982) else Signature.getInstance("SHA256withECDSAinP1363Format").run {
                initSign(aaKey.private); update(data); sign()
            } + sw(0x9000)
            else -> sw(0x6D00)
        }
    }

    /**
     * BAC: checks the reader's cryptogram with the MRZ keys, answers its own and derives the session
     * keys and send sequence counter.
     */
    private fun mutualAuthenticate(data: ByteArray): ByteArray {
        val kEnc = Util.deriveKey(bacSeed, Util.ENC_MODE)
        val kMac = Util.deriveKey(bacSeed, Util.MAC_MODE)
        val eIfd = data.copyOf(32)
        if (data.size != 40 || !mac(kMac, pad(eIfd)).contentEquals(data.copyOfRange(32, 40))) return sw(0x6300)
        val s = des(Cipher.DECRYPT_MODE, kEnc, eIfd)
        if (!s.copyOfRange(8, 16).contentEquals(rndIc)) return sw(0x6300)
        val rndIfd = s.copyOf(8)
        val kIc = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val eIc = des(Cipher.ENCRYPT_MODE, kEnc, rndIc + rndIfd + kIc)
        val seed = ByteArray(16) { (s[16 + it].toInt() xor kIc[it].toInt()).toByte() }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE)
        ksMac = Util.deriveKey(seed, Util.MAC_MODE)
        ssc = ByteBuffer.wrap(rndIc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)).long
        return eIc + mac(kMac, pad(eIc)) + sw(0x9000)
    }

    /**
     * Secure messaging: checks and decrypts the command, runs it, encrypts and MACs the answer.
     */
    private fun secured(apdu: ByteArray): ByteArray {
        val enc = ksEnc ?: return sw(0x6882)
        val body = apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF))
        val objects = HashMap<Int, ByteArray>()
        val values = HashMap<Int, ByteArray>()
        var i = 0
        while (i < body.size) {
            val tag = body[i].toInt() and 0xFF
            val (length, size) = when (body[i + 1].toInt() and 0xFF) {
                0x81 -> (body[i + 2].toInt() and 0xFF) to 2
                0x82 -> ((body[i + 2].toInt() and 0xFF) shl 8 or (body[i + 3].toInt() and 0xFF)) to 3
                else -> (body[i + 1].toInt() and 0xFF) to 1
            }
            objects[tag] = body.copyOfRange(i, i + 1 + size + length)
            values[tag] = body.copyOfRange(i + 1 + size, i + 1 + size + length)
            i += 1 + size + length
        }
        ssc++
        val do87 = objects[0x87] ?: ByteArray(0)
        val do97 = objects[0x97] ?: ByteArray(0)
        val mac = values[0x8E]
        if (!mac(ksMac!!, pad(long(ssc) + pad(apdu.copyOf(4)) + do87 + do97)).contentEquals(mac)) return sw(0x6988)
        val data = if (do87.isEmpty()) ByteArray(0) else unpad(des(Cipher.DECRYPT_MODE, enc, values.getValue(0x87).let { it.copyOfRange(1, it.size) }))
        val le = if (do97.isEmpty()) 0 else do97.last().toInt() and 0xFF
        val answer = execute(apdu[1], apdu[2].toInt() and 0xFF, apdu[3].toInt() and 0xFF, data, le)
        ssc++
        val payload = answer.copyOf(answer.size - 2)
        val r87 = if (payload.isEmpty()) ByteArray(0) else tlv(0x87, byteArrayOf(1) + des(Cipher.ENCRYPT_MODE, enc, pad(payload)))
        val r99 = tlv(0x99, answer.copyOfRange(answer.size - 2, answer.size))
        return r87 + r99 + tlv(0x8E, mac(ksMac!!, pad(long(ssc) + r87 + r99))) + sw(0x9000)
    }

    override fun isPresent(handle: Int) = commands < lostAfter
    override fun connect(handle: Int, technology: Int) = if (commands < lostAfter) 0 else -5
    override fun reconnect(handle: Int) = connect(handle, TagTechnology.ISO_DEP)
    override fun getTechList(handle: Int) = intArrayOf(TagTechnology.ISO_DEP)
    override fun isNdef(handle: Int) = false
    override fun ndefRead(handle: Int) = null
    override fun ndefWrite(handle: Int, msg: android.nfc.NdefMessage?) = -1
    override fun ndefMakeReadOnly(handle: Int) = -1
    override fun ndefIsWritable(handle: Int) = false
    override fun formatNdef(handle: Int, key: ByteArray?) = -1
    override fun rediscover(handle: Int): Tag? = null
    override fun setTimeout(technology: Int, timeout: Int) = 0
    override fun getTimeout(technology: Int) = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = false
    override fun getMaxTransceiveLength(technology: Int) = 261
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true

    private companion object {
        /** The travel document applet's ID (ICAO 9303). */
        val MRTD_APPLET = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)
        val bc = BouncyCastleProvider()

        fun ecKeys() = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

        fun certificate(subject: String, issuer: String, key: PublicKey, signer: PrivateKey): X509Certificate {
            val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            val now = System.currentTimeMillis()
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(now))
                setIssuer(X500Name(issuer))
                setSubject(X500Name(subject))
                setStartDate(Time(Date(now - 86_400_000L)))
                setEndDate(Time(Date(now + 3_650 * 86_400_000L)))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.encoded))
                setSignature(algorithm)
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withECDSA").run { initSign(signer); update(tbs.encoded); sign() }
            val der = DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
            return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
        }

        fun des(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
            Cipher.getInstance("DESede/CBC/NoPadding").run { init(mode, key, IvParameterSpec(ByteArray(8))); doFinal(data) }

        fun mac(key: SecretKey, data: ByteArray): ByteArray = Mac.getInstance("ISO9797ALG3MAC", bc).run { init(key); doFinal(data) }

        fun pad(data: ByteArray) = Util.pad(data, 8)

        fun unpad(data: ByteArray) = Util.unpad(data)

        fun long(value: Long) = ByteBuffer.allocate(8).putLong(value).array()

        fun sw(sw: Int) = byteArrayOf((sw shr 8).toByte(), sw.toByte())

        fun tlv(tag: Int, value: ByteArray): ByteArray = byteArrayOf(tag.toByte()) + when {
            value.size < 0x80 -> byteArrayOf(value.size.toByte())
            value.size < 0x100 -> byteArrayOf(0x81.toByte(), value.size.toByte())
            else -> byteArrayOf(0x82.toByte(), (value.size shr 8).toByte(), value.size.toByte())
        } + value
    }
}
