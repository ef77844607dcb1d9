/*
 * Reads a passport chip through the NFC scan part. A chip object is built from MRZ data, its root
 * certificate is published on the local backend, and the SDK finds the backend and CDN through
 * system properties. Robolectric is told the device has NFC with the adapter on. A plain activity
 * is created for the part to attach to when it reports ATTACH_ACTIVITY. After STARTED, the chip's
 * tag is dispatched to the adapter; after CAN_FINISH, the document data, face image file and every
 * upload the backend received are printed.
 */
package com.ixrerex

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import com.ixrerex.core.extraction.nfc.RealIsoDep
import com.ixrerex.core.extraction.nfc.RealTagTechnology
import com.ixrerex.core.interfaces.ActivityAttacherInterface
import com.ixrerex.core.models.Country
import com.ixrerex.core.models.DocumentVariant
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.SelectionModel
import com.ixrerex.core.models.VariantPart
import com.ixrerex.sdk.Ixrerex
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanUpdate
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.views.IxrerexActivityAttacher
import ixrerex.core.PluginModule
import ixrerex.stub.PassportChipStub
import ixrerex.stub.VerificationBackendStub
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Duration

/**
 * The host's part of reading a passport chip: starts the NFC part against the backend stand-in,
 * attaches its activity, holds the chip stand-in to the phone and prints each step and the upload.
 * Run: mvn -o -B test -Dtest=NfcExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealIsoDep::class, RealTagTechnology::class])
class NfcExample {
    private val steps = mutableListOf<IxrerexScanStep>()

    private fun waitFor(step: IxrerexScanStep) {
        val end = System.currentTimeMillis() + 20_000
        while (step !in steps && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // idleFor also moves the main looper's clock forward by 300 ms, so delayed tasks
            // posted during the chip read come due. The overall limit here is 20 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
    }

    @Test
    fun readPassport() = VerificationBackendStub().use { backend ->
        val mrz = MRZInfo("P<", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "ZE184226B")
        val chip = PassportChipStub(mrz)
        // Published for country UTO, the same code the MRZ and the SelectionModel below use.
        backend.publishCertificate("UTO", chip.rootCertificate)
        System.setProperty("ixrerex.host", backend.url)
        System.setProperty("ixrerex.cdn", backend.cdnUrl)
        // the device: a phone with NFC, turned on
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // lateinit because the host callback refers to part, but part is only assigned after
        // startScanPart returns. An ATTACH_ACTIVITY step reported inside that call would throw
        // UninitializedPropertyAccessException.
        lateinit var part: Any
        val host = object : IxrerexScanPartInterface {
            override fun onScanStep(step: IxrerexScanStep, data: Any?) {
                steps += step
                println("step: $step ${data ?: ""}")
                if (step == IxrerexScanStep.ATTACH_ACTIVITY) (part as ActivityAttacherInterface).setActivityAttacher(IxrerexActivityAttacher(activity))
            }
            override fun onUpdate(update: IxrerexScanUpdate, data: Any?) = println("update: $update ${data ?: ""}")
            override fun onComplete(result: Any?) = println("complete")
            override fun onError(error: Throwable?) = println("error: $error")
        }
        // yyMMdd is the MRZ date layout, so the birth and expiry dates given to MrzDataModel are
        // the same values as in the chip's MRZ.
        val day = SimpleDateFormat("yyMMdd")
        val model = PhysicalIdScanPartModel(
            SelectionModel(country = Country("UTO"), variant = DocumentVariant(mapOf("PASSPORT" to VariantPart(true)))),
            "PASSPORT", MrzDataModel("L898902C3", day.parse("740812"), day.parse("320415")))
        part = Ixrerex.startScanPart(app, PluginModule.NFC, IxrerexIDCredential("credential-1"), model, host)!!
        waitFor(IxrerexScanStep.STARTED)

        println("the passport is held to the phone")
        // The tag is dispatched only after STARTED, so the part has begun before a tag arrives.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(chip.tag)
        waitFor(IxrerexScanStep.CAN_FINISH)
        println("document: eMRTD ${model.documentData?.eMRTDStatus}, born in ${model.documentData?.placeOfBirth}, issued ${model.documentData?.issuingDate}")
        println("face image: ${model.fileData.fileType} ${model.fileData.mimeType} at ${model.fileData.path}")
        // The file's data field is replaced with ... in the printed JSON, and the uploaded bytes
        // are compared with the chip's face image instead; both file checks print null when an
        // upload has no file.
        backend.uploads.forEach { println("uploaded: ${it.json.apply { optJSONObject("file")?.put("data", "...") }.toString(2)}\n  file: ${it.file?.size} bytes, same as the chip's: ${it.file?.contentEquals(chip.faceImage)}") }
    }
}
