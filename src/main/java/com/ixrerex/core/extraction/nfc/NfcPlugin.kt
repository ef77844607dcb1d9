/*
 * Plugs NFC chip reading into the scan-part system. It decides whether an NFC step can run for a
 * physical ID scan part, builds the NfcScanPart that performs it and manages the shared
 * controller's lifetime. One controller, fetched from the ServiceLocator when the plugin is
 * created, is handed to every scan part it builds. preload loads certificates on NFC-capable
 * devices, isUsable consults the CertificateStore held by the controller's data manager, and
 * unload stops the controller.
 */
package com.ixrerex.core.extraction.nfc

import com.ixrerex.core.Controller
import com.ixrerex.core.ServiceLocator
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface
import com.ixrerex.core.extraction.nfc.scanpart.NfcScanPart
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.plugins.ScanPartPlugin
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import java.security.cert.CertificateException
import ixrerex.nfc.CertificateLoader
import ixrerex.nfc.CertificateStore

class NfcPlugin : ScanPartPlugin {

    /**
     * This single controller is shared by every scan part this plugin creates, so stopping it in
     * unload affects all of them.
     */
    private val nfcController: NfcControllerInterface = ServiceLocator.getServiceImplementation(NfcControllerInterface::class.java)

    override val version: String = "4.7.1 (10)"

    override fun <T : ScanPartModel> getScanPart(controller: Controller, credential: IxrerexCredential, scanPartModel: T, scanPartInterface: IxrerexScanPartInterface): ScanPart<*> {
        // Each require throws IllegalArgumentException with its message. isUsable tests the same
        // scan part and document types, so calling it first avoids most of these failures.
        require(credential is IxrerexIDCredential) { "credential needs to be instance of ${IxrerexIDCredential::class.java.simpleName}" }
        require(scanPartModel is PhysicalIdScanPartModel) { "scanPart needs to be instance of ${PhysicalIdScanPartModel::class.java.simpleName}" }
        require(scanPartModel.documentData is MrzDataModel) { "documentData needs to be instance of ${MrzDataModel::class.java.simpleName}" }

        return NfcScanPart(
            controller,
            credential,
            scanPartModel,
            scanPartInterface,
            nfcController
        )
    }

    override fun isUsable(controller: Controller, scanPartModel: ScanPartModel): Boolean {
        if (scanPartModel !is PhysicalIdScanPartModel || scanPartModel.documentData == null || scanPartModel.documentData !is MrzDataModel) {
            return false
        }

        if (!nfcController.hasNfcFeature(controller.context)) {
            return false
        }

        // Fall back to the selected country when the document data has no issuing country
        if (scanPartModel.documentData?.issuingCountry == null) {
            // This writes into the model, so the fallback country stays set after this check and
            // is not limited to this call.
            scanPartModel.documentData?.issuingCountry = scanPartModel.selectionModel.country.isoCode
        }

        val issuingCountry = scanPartModel.documentData?.issuingCountry ?: return false
        // The NFC flag comes from the selected variant's part for this credential part. When it is
        // false, the check ends before certificates are consulted.
        val hasNfcVariant = scanPartModel.selectionModel.variant.getPart(scanPartModel.credentialPart).nfc
        return if (!hasNfcVariant) {
            false
        } else {
            val certificateModel = controller.dataManager.get(CertificateStore::class.java)
            // The result is true only when the store reports the issuing country. An NFC-capable
            // device with a country the store lacks still yields false.
            certificateModel.hasCountry(issuingCountry)
        }
    }

    @Throws(CertificateException::class)
    override fun preload(controller: Controller) {
        if (nfcController.hasNfcFeature(controller.context)) {
            // This runs only on devices with the NFC feature and may throw CertificateException to
            // the caller.
            CertificateLoader(controller).load()
        }
    }

    override fun unload() {
        nfcController.stop()
    }
}
