/*
 * Drives Android NFC reader mode for one activity at a time and starts a passport authentication
 * when a tag is discovered. start keeps the activity weakly, resolves the adapter and posts
 * disable, then enable, messages to a main-looper handler whose handleMessage switches reader
 * mode. stop disables reader mode, cancels the running authenticator and forgets the activity.
 * Tags are processed only after certificateModel and tagAccessSpec are assigned and
 * setEnabled(true) is called, and subscriber must be set before a tag arrives to receive results.
 */
package com.ixrerex.core.extraction.nfc.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import com.ixrerex.commons.log.Log
import com.ixrerex.core.model.SubscriberWithUpdate
import java.lang.ref.WeakReference
import ixrerex.nfc.CertificateStore
import ixrerex.nfc.MrtdCheckResult
import ixrerex.nfc.NfcTagWrapper
import ixrerex.nfc.PassportAuthenticator
import ixrerex.nfc.TagAccessSpec

class DefaultNfcController : NfcControllerInterface, NfcAdapter.ReaderCallback, Handler.Callback {

    @Transient
    private var nfcAdapter: NfcAdapter? = null
    /**
     * The activity is held weakly so the controller does not keep a finished activity alive. Every
     * use tolerates the reference being cleared.
     */
    private var caller: WeakReference<Activity>? = null
    override var subscriber: SubscriberWithUpdate<MrtdCheckResult, MrtdCheckResult>? = null
    override var tagAccessSpec: TagAccessSpec? = null
    override var certificateModel: CertificateStore? = null
    private var isActive = false
    private var passportAuthenticator: PassportAuthenticator? = null

    /**
     * Reader mode is toggled through this main-looper handler, where message 1 means disable and 2
     * means enable.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), this)

    @Synchronized
    private fun initNfcAdapter() {
        val nfcManager = caller?.get()?.getSystemService(Context.NFC_SERVICE) as NfcManager?
        nfcAdapter = nfcManager?.defaultAdapter
        nfcAdapter?.run {
            @Suppress("DEPRECATION")
            try {
                isEnabled
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }
            try {
                @Suppress("DEPRECATION")
                isEnabled
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }
            Unit
        }
    }

    /**
     * Returns false without acting when no activity is held or the adapter call throws. A null
     * adapter still counts as handled.
     */
    override fun handleMessage(msg: Message): Boolean =
        caller?.get()?.let { activity ->
            try {
                when (msg.what) {
                    1 -> nfcAdapter?.disableReaderMode(activity)
                    2 -> nfcAdapter?.enableReaderMode(activity, this, READER_FLAGS, null)
                }
                true
            } catch (e: Exception) {
                Log.printStackTrace(e)
                false
            }
        } ?: false

    override fun hasNfcFeature(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)

    @Synchronized
    override fun isNfcEnabled(context: Context): Boolean {
        val adapter = NfcAdapter.getDefaultAdapter(context)
        return adapter?.isEnabled == true
    }

    override fun onTagDiscovered(tag: Tag) {
        val certificates = certificateModel ?: return
        val accessSpec = tagAccessSpec ?: return

        if (!isActive) {
            return
        }

        try {
            // A 100 ms vibration signals the tap. Any failure here, such as the service not being
            // a Vibrator, is swallowed so reading continues.
            caller?.get()?.getSystemService(Context.VIBRATOR_SERVICE)?.let { vibratorService ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (vibratorService as Vibrator).vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    (vibratorService as Vibrator).vibrate(100)
                }
            }
        } catch (e: Exception) {
            // ignore
        }

        // Only one authenticator runs at a time, so tags found while one is running are dropped
        // after the vibration.
        if (passportAuthenticator?.isRunning() == true) {
            return
        }

        PassportAuthenticator(certificates, NfcTagWrapper(tag), accessSpec).apply {
            subscriber?.let { subscribe(it) }
            execute()
            passportAuthenticator = this
        }
    }

    override fun setEnabled(active: Boolean) {
        isActive = active
    }

    override fun start(caller: Activity) {
        // reset old one if one happened to be set
        if (this.caller?.get() != null) {
            // Disables reader mode on the previous activity at once, before the reference is
            // replaced.
            handleMessage(Message().apply { what = 1 })
        }
        this.caller = WeakReference(caller)
        initNfcAdapter()
        // Both messages use the same 250 ms delay and are queued in this order, so disable runs
        // before enable on the main thread.
        handler.sendEmptyMessageDelayed(1, 250)
        handler.sendEmptyMessageDelayed(2, 250)
    }

    override fun stop() {
        initNfcAdapter()
        // The adapter is resolved again before disabling. Both steps need caller, so they must run
        // before it is cleared below.
        handleMessage(Message().apply { what = 1 })
        passportAuthenticator?.run {
            subscriber?.let { unsubscribe(it) }
            cancel()
        }
        caller = null
    }

    private companion object {
        /**
         * Reader mode polls for NFC-A, NFC-B, NFC-F and NFC-V tags.
         */
        const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V
    }
}
