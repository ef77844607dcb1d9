/*
 * Drives the NFC scan part end to end. A passport chip object answers over the shadowed IsoDep, a
 * local verification backend serves the country root certificate and records uploads, and a host
 * object collects steps, retry reasons, progress and errors. Tests start a part and attach an
 * activity when it asks. They then dispatch tags through the shadow NfcAdapter and poll the main
 * looper until the part asks to retry or can finish. System properties switch face-image reading,
 * the retry limit and mandatory mode. tearDown clears those switches and fails the test if the
 * host received any error.
 */
package com.ixrerex.core.extraction.nfc

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.widget.RelativeLayout
import com.ixrerex.core.Controller
import com.ixrerex.core.interfaces.ActivityAttacherInterface
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.models.Country
import com.ixrerex.core.models.DocumentVariant
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.SelectionModel
import com.ixrerex.core.models.VariantPart
import com.ixrerex.core.network.TrustManagerInterface
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.Ixrerex
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanStep.ATTACH_ACTIVITY
import com.ixrerex.sdk.enums.IxrerexScanStep.CAN_FINISH
import com.ixrerex.sdk.enums.IxrerexScanStep.RETRY
import com.ixrerex.sdk.enums.IxrerexScanStep.STARTED
import com.ixrerex.sdk.enums.IxrerexScanUpdate
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.views.IxrerexActivityAttacher
import com.ixrerex.sdk.views.IxrerexAnimationView
import ixrerex.core.EncryptionProvider
import ixrerex.core.PluginModule
import ixrerex.core.SdkComponents
import ixrerex.nfc.MrtdCheckResult
import ixrerex.nfc.MrtdCheckStatus
import ixrerex.nfc.MrtdCheckType
import ixrerex.nfc.NfcCardAnimator
import ixrerex.stub.PassportChipStub
import ixrerex.stub.VerificationBackendStub
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealIsoDep::class, RealTagTechnology::class])
class NfcScanPartTest {
    private val backend = VerificationBackendStub()
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val steps = mutableListOf<IxrerexScanStep>()
    private val reasons = mutableListOf<Int>()
    private val progress = mutableListOf<Int>()
    private val errors = mutableListOf<Throwable?>()
    /**
     * Parses the yyMMdd birth and expiry dates for the model; they match the dates in the MRZInfo
     * below.
     */
    private val day = SimpleDateFormat("yyMMdd")
    private val passport = MRZInfo("P<", "UTO", "ERIKSSON", "ANNA MARIA<", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "ZE184226B")
    private val chip = PassportChipStub(passport)
    private lateinit var part: ScanPart<*>
    private val host = object : IxrerexScanPartInterface {
        override fun onScanStep(step: IxrerexScanStep, data: Any?) {
            steps += step
            (data as? IxrerexRetryReason)?.let { reasons += it.reason }
        }
        override fun onUpdate(update: IxrerexScanUpdate, data: Any?) {
            if (update == IxrerexScanUpdate.NFC_EXTRACTION_PROGRESS) progress += data as Int
        }
        override fun onComplete(result: Any?) {}
        // Kept, not thrown: a call of this test still in flight may answer after it has ended.
        override fun onError(error: Throwable?) { errors += error }
    }

    @Before
    fun setUp() {
        // The SDK reads its host and CDN from these properties, so they are set before any part
        // starts. The "UTO" certificate is what lets model() pass the country check.
        System.setProperty("ixrerex.host", backend.url)
        System.setProperty("ixrerex.cdn", backend.cdnUrl)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        backend.publishCertificate("UTO", chip.rootCertificate)
    }

    @After
    fun tearDown() {
        backend.close()
        // Clearing the three switches keeps one test's image, retry or mandatory setting out of
        // the next. The error check runs last, after cleanup.
        listOf("image", "retries", "mandatory").forEach { System.clearProperty("ixrerex.nfc.$it") }
        assertEquals(emptyList<Throwable?>(), errors)
    }

    /**
     * Builds a passport model whose variant enables NFC. Its MRZ data must match the chip's
     * document number and dates for access to succeed; another number leads to reason 302 below.
     */
    private fun model(country: String = "UTO", nfc: Boolean = true, documentNumber: String = "L898902C3") = PhysicalIdScanPartModel(
        SelectionModel(country = Country(country), variant = DocumentVariant(mapOf("PASSPORT" to VariantPart(nfc)))),
        "PASSPORT", MrzDataModel(documentNumber, day.parse("740812"), day.parse("320415")))

    private fun start(model: PhysicalIdScanPartModel) = Ixrerex.startScanPart(app, PluginModule.NFC, IxrerexIDCredential("c1"), model, host)

    /**
     * Polls for up to 20 seconds of real time. Each round advances the main looper by 100 ms and
     * sleeps 10 ms so work on other threads can proceed. The final assertion turns a timeout into
     * a test failure.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /** Starts the part as a host does: attaches the activity when asked and waits for the reader. */
    private fun begin(model: PhysicalIdScanPartModel = model()): PhysicalIdScanPartModel {
        part = start(model)!!
        // The activity is attached only after the part asks for it with ATTACH_ACTIVITY.
        until { ATTACH_ACTIVITY in steps }
        (part as ActivityAttacherInterface).setActivityAttacher(IxrerexActivityAttacher(activity))
        until { STARTED in steps }
        // Extra looper time lets work the part posted around STARTED run before the first tag
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return model
    }

    /** Holds the chip to the phone until the part asks to retry or can finish. */
    private fun tap(vararg chips: PassportChipStub) {
        // Counting from the current size means a RETRY or CAN_FINISH left over from an earlier tap
        // cannot end the wait.
        val before = steps.size
        chips.forEach { shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(it.tag) }
        until { steps.drop(before).any { it == RETRY || it == CAN_FINISH } }
    }

    /**
     * Reads the document object of the latest upload, so it fails when nothing was uploaded.
     */
    private fun uploaded() = backend.uploads.last().json.getJSONObject("document")

    @Test
    fun usableOnlyWithNfcFeatureVariantAndCountryCertificate() {
        val fromSelection = model()
        assertNotNull(start(fromSelection))
        assertEquals("UTO", fromSelection.documentData?.issuingCountry)
        // start returns null instead of a part in three cases: the variant disables NFC, no
        // certificate was published for the country, or the device lacks the NFC feature.
        assertNull(start(model(nfc = false)))
        assertNull(start(model(country = "ATL")))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        assertNull(start(model()))

        // Minimal components are enough to reach the credential check. A credential that is not an
        // IxrerexIDCredential makes getScanPart throw IllegalArgumentException.
        val components = object : SdkComponents {
            override fun getContext(): Context = app
            override fun getDataManager() = DataManager()
            override fun getEncryptionProvider() = object : EncryptionProvider {}
            override fun getHost() = backend.url
            override fun getTrustManager() = object : TrustManagerInterface {}
            override fun getUserAgent() = "test"
        }
        val other = object : IxrerexCredential {}
        assertTrue(runCatching { NfcPlugin().getScanPart(Controller(components, host), other, model(), host) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun readsChipChecksItAndUploadsTheResult() {
        val model = begin()
        tap(chip)
        assertEquals(CAN_FINISH, steps.last())
        // With face-image reading on, progress arrives in eight equal steps: 12, 24, and so on up
        // to 96.
        assertEquals((1..8).map { it * 12 }, progress)
        val document = uploaded()
        assertEquals("VERIFIED", document.getString("eMRTDStatus"))
        assertEquals("ANYTOWN", document.getString("placeOfBirth"))
        val mrtd = document.getJSONObject("mrtd")
        // Each of the four check codes is 0 in the passing case. The hashes string fixes both the
        // values and the key order, with keys in string order, so "11" precedes "2".
        assertEquals(listOf(0, 0, 0, 0), listOf("bac", "dsc", "rootCert", "activeAuth").map(mrtd::getInt))
        assertEquals("""{"1":0,"11":0,"12":0,"15":0,"2":0}""", mrtd.getJSONObject("hashes").toString())
        // The two 44-character lines are cut from MRZInfo's text, skipping the newline at index
        // 44.
        assertEquals(listOf(passport.toString().substring(0, 44), passport.toString().substring(45, 89)),
            mrtd.getJSONArray("mrzLines").let { a -> List(a.length()) { a.getString(it) } })
        assertEquals("ANNA MARIA", mrtd.getString("firstName"))
        // The model passed to begin is the one the part fills in, so its file type can be checked
        // after the read.
        assertEquals("JPG", model.fileData.fileType)
        assertTrue(backend.uploads.last().file!!.contentEquals(chip.faceImage))
    }

    @Test
    fun finishedResultFromTheControllerIsUploaded() {
        begin()
        // Feeding a finished result straight into the part's subscriber, with no tag at all, is
        // enough to upload once and reach CAN_FINISH.
        @Suppress("UNCHECKED_CAST")
        (part as SubscriberWithUpdate<MrtdCheckResult, MrtdCheckResult>)
            .onResult(MrtdCheckResult(MrtdCheckType.FACE_IMAGE, MrtdCheckStatus.SUCCESSFUL, isFinished = true))
        until { CAN_FINISH in steps }
        assertEquals(1, backend.uploads.size)
    }

    @Test
    fun withoutFaceImageFewerStepsAndNoFile() {
        // With the face image disabled, progress comes in seven steps of 14, ending at 98, and the
        // upload has no file object.
        System.setProperty("ixrerex.nfc.image", "false")
        begin()
        tap(chip)
        assertEquals((1..7).map { it * 14 }, progress)
        assertNull(backend.uploads.last().json.optJSONObject("file"))
    }

    @Test
    fun rootCertificateOfAnotherAuthorityDenies() {
        // The default backend is replaced by one whose "UTO" certificate comes from a separately
        // created PassportChipStub, not from chip. The properties are repointed before begin.
        backend.close()
        val other = VerificationBackendStub().apply { publishCertificate("UTO", PassportChipStub(passport).rootCertificate) }
        System.setProperty("ixrerex.host", other.url)
        System.setProperty("ixrerex.cdn", other.cdnUrl)
        other.use {
            begin()
            tap(chip)
            val document = it.uploads.last().json.getJSONObject("document")
            // That mismatch shows up as rootCert code 1 and an overall DENIED status.
            assertEquals(1, document.getJSONObject("mrtd").getInt("rootCert"))
            assertEquals("DENIED", document.getString("eMRTDStatus"))
        }
    }

    @Test
    fun td1MrzIsSplitIntoThreeLines() {
        // A three-line TD1 card; its document number is also used in the model so that access
        // succeeds.
        val card = MRZInfo("I<", "UTO", "D23145890", "", "740812", Gender.FEMALE, "320415", "UTO", "", "ERIKSSON", "ANNA")
        val td1 = PassportChipStub(card)
        backend.publishCertificate("UTO", td1.rootCertificate)
        begin(model(documentNumber = "D23145890"))
        tap(td1)
        val lines = uploaded().getJSONObject("mrtd").getJSONArray("mrzLines")
        // The expected lines come from MRZInfo's text split at newlines, with empty pieces
        // dropped.
        assertEquals(card.toString().split("\n").filter { it.isNotEmpty() }, List(lines.length()) { lines.getString(it) })
    }

    @Test
    fun asksForNfcWhenOff() {
        // With NFC switched off, the part reports RETRY with reason 301 on attachment and never
        // reaches STARTED. No wait follows the attach, so the RETRY is already recorded when the
        // assertion runs.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        part = start(model())!!
        until { ATTACH_ACTIVITY in steps }
        (part as ActivityAttacherInterface).setActivityAttacher(IxrerexActivityAttacher(activity))
        assertEquals(listOf(ATTACH_ACTIVITY, RETRY), steps)
        assertEquals(listOf(301), reasons)
    }

    @Test
    fun oneTagAtATimeAndNoneWhileInactive() {
        begin()
        val second = PassportChipStub(passport)
        // While the first tag is being read, the second dispatched tag receives no commands.
        tap(chip, second)
        assertEquals(0, second.commands)

        val lost = PassportChipStub(passport).apply { lostAfter = 8 }
        // Clearing steps makes begin wait for the new part's ATTACH_ACTIVITY rather than the old
        // one.
        steps.clear()
        begin()
        tap(lost)
        // After the lost tag, the part is waiting for a retry. A tag discovered then receives no
        // commands, even after 500 ms of looper time.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(second.tag)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(0, second.commands)
    }

    @Test
    fun accessDeniedVersusTagLostAndRetry() {
        // A document number that does not match the chip yields reason 302 and DENIED; cancelling
        // afterwards keeps that status.
        val model = begin(model(documentNumber = "X00000000"))
        tap(chip)
        assertEquals(listOf(302), reasons)
        assertEquals("DENIED", model.documentData?.eMRTDStatus?.name)
        part.cancel()
        assertEquals("DENIED", model.documentData?.eMRTDStatus?.name)

        steps.clear()
        val lostModel = begin()
        tap(PassportChipStub(passport).apply { lostAfter = 8 })
        // reasons still holds 302 from the first part, hence last(). A tag lost midway gives 303
        // and NOT_PERFORMED.
        assertEquals(303, reasons.last())
        assertEquals("NOT_PERFORMED", lostModel.documentData?.eMRTDStatus?.name)
        // After retry, the looper needs time before the next tag is accepted; the good chip then
        // verifies on the same part.
        part.retry(IxrerexRetryReason(303, null))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        tap(chip)
        assertEquals(CAN_FINISH, steps.last())
        assertEquals("VERIFIED", uploaded().getString("eMRTDStatus"))
    }

    @Test
    fun retryLimitUploadsPartialResultUnlessMandatory() {
        // With zero retries allowed, a lost tag ends the part with CAN_FINISH and a partial upload
        // marked incomplete and NOT_PERFORMED.
        System.setProperty("ixrerex.nfc.retries", "0")
        begin()
        tap(PassportChipStub(passport).apply { lostAfter = 8 })
        assertEquals(CAN_FINISH, steps.last())
        assertFalse(uploaded().getBoolean("mrtdComplete"))
        assertEquals("NOT_PERFORMED", uploaded().getString("eMRTDStatus"))

        // The retry limit of 0 stays set. Adding mandatory mode turns the same failure into RETRY
        // instead of finishing.
        System.setProperty("ixrerex.nfc.mandatory", "true")
        steps.clear()
        begin()
        tap(PassportChipStub(passport).apply { lostAfter = 8 })
        assertEquals(RETRY, steps.last())
    }

    @Test
    fun helpAnimationRunsUntilCancelled() {
        // "USA" needs its own certificate, or start would return null. Its animation layout holds
        // 8 child views, against 4 for "UTO".
        backend.publishCertificate("USA", chip.rootCertificate)
        for ((country, views) in listOf("UTO" to 4, "USA" to 8)) {
            val view = IxrerexAnimationView(activity)
            start(model(country = country))!!.getHelpAnimation(view)
            // getHelpAnimation stores its NfcCardAnimator in the view's tag, and cancel leaves it
            // destroyed.
            val animator = view.tag as NfcCardAnimator
            assertEquals(views, (view.getChildAt(0) as RelativeLayout).childCount)
            assertFalse(animator.isDestroyed)
            animator.cancel()
            assertTrue(animator.isDestroyed)
        }
    }

    @Test
    fun helpAnimationSetsUpAgainAfterDestroy() {
        val view = IxrerexAnimationView(activity)
        start(model())!!.getHelpAnimation(view)
        val animator = view.tag as NfcCardAnimator
        animator.destroy()
        // After destroy, start alone leaves the animator destroyed; only setup with the view lets
        // start run it again.
        animator.start()
        assertTrue(animator.isDestroyed)
        animator.setup(view, false)
        animator.start()
        assertFalse(animator.isDestroyed)
        animator.cancel()
    }
}
