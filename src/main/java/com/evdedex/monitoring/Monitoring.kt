/*
 * Holds the monitoring state for one account and checks that state before every request. init
 * stores the context and account id, builds a MonitoringParamsCache, then passes that cache to a
 * request manager and a MonitoringTasksExecutor, and sets initialized. logout clears the cache,
 * account id and context, and resets the flag. getEngagement and sendSde first check initialized
 * and network availability, and sendSde also needs identities. Each failed check calls the
 * callback's onError once and returns; otherwise the work goes to the executor. So a successful
 * init must come before any request can reach the executor.
 */
package com.evdedex.monitoring

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.evdedex.infra.InternetConnectionService
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.log.LPLog
import com.evdedex.monitoring.cache.MonitoringParamsCache
import com.evdedex.monitoring.connection.MonitoringTasksExecutor
import com.evdedex.monitoring.managers.MonitoringRequestManager
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.MonitoringInternalInitParams
import com.evdedex.monitoring.sdk.MonitoringParams
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.callbacks.SdeCallback

internal open class Monitoring: IMonitoring {

    /**
     * Bound to the main looper in init, so postOnMainThread has no effect before the first init.
     */
    private var appHandler: Handler? = null
    var brandId: String? = null
    var applicationContext: Context? = null
    private var monitoringTasksExecutor: MonitoringTasksExecutor? = null
    private var requestManager: MonitoringRequestManager? = null
    var paramsCache: MonitoringParamsCache? = null
    /**
     * Becomes true only after init has built the executor. Every request method and logout reads
     * it first.
     */
    var initialized: Boolean = false


    fun init(monitoringInternalInitParams: MonitoringInternalInitParams): Boolean {

        LPLog.d(TAG, "init: Monitoring module version = 5.17.0")

        LPLog.d(TAG, "Initializing Monitoring SDK. MonitoringInternalInitParams: $monitoringInternalInitParams")

        val mainLooper = Looper.getMainLooper()
        appHandler = Handler(mainLooper)

        applicationContext = monitoringInternalInitParams.applicationContext

        brandId = monitoringInternalInitParams.accountId

        // An empty or null account id returns false before paramsCache or the executor are
        // created, and sets initialized false, also after an earlier successful init.
        if(TextUtils.isEmpty(brandId)) {
            LPLog.w(TAG, "BrandId is empty. Aborting")
            initialized = false
            return false
        }

        // brandId is non-empty at this point, so the cache is always created for that account.
        brandId?.let {
            paramsCache = MonitoringParamsCache(brandId = it)
        }

        // The app install id is stored in the cache before the request manager and executor
        // receive that same cache.
        paramsCache?.let {
            paramsCache?.setAppInstallId(monitoringInternalInitParams.appInstallId)

            requestManager = MonitoringRequestManager(brandId = brandId, paramsCache = it)

            // The !! on brandId rests on the empty check above. applicationContext comes straight
            // from the init params and throws here if those carried null.
            monitoringTasksExecutor = MonitoringTasksExecutor(brandId = brandId!!, applicationContext = applicationContext!!, paramsCache = paramsCache!!)
            initialized = true
        } ?: run {
            return false
        }

        return true
    }

    override fun logout(): Boolean {
        LPLog.d(TAG, "Logging out...")

        // Calling logout without a successful init does nothing and still reports true.
        if (!initialized) {
            LPLog.w(TAG, "Not initialized")
            return true
        }

        // The cache is cleared before its reference is dropped. With initialized false, every
        // later request is refused until init runs again.
        paramsCache?.clear()
        paramsCache = null

        brandId = null
        applicationContext = null
        initialized = false
        return true
    }

    override fun isInitialized(): Boolean {
        return initialized
    }

    override fun getEngagement(
        context: Context,
        identities: List<LPMonitoringIdentity>?,
        monitoringParams: MonitoringParams?,
        lpAuthenticationParams: LPAuthenticationParams?,
        callback: EngagementCallback
    ) {
        // Only the first identity is logged, masked. A null or empty list logs null.
        LPLog.d(TAG, "GetEngagement. LPMonitoringIdentity: ${LPLog.mask(identities?.takeIf { it.isNotEmpty() }?.get(0))}, SDE: ${LPLog.mask(monitoringParams)}")

        if (!initialized) {
            LPLog.w(TAG,"Not initialized")
            callback.onError(MonitoringErrorType.NOT_INITIALIZED, null)
            return
        }

        // The checks run in order: not initialized, then no network. Only the first failure is
        // reported.
        if (!InternetConnectionService.isNetworkAvailable()) {
            LPLog.d(TAG, "No network. calling callback.onError")
            callback.onError(MonitoringErrorType.NO_NETWORK, null)
            return
        }

        // The authentication params go to the executor unchanged. context is not used on this
        // path.
        monitoringTasksExecutor?.runEngagementTask(lpAuthenticationParams, identities, monitoringParams, callback)

    }

    override fun sendSde(
        context: Context,
        identities: List<LPMonitoringIdentity>?,
        monitoringParams: MonitoringParams?,
        callback: SdeCallback
    ) {
        LPLog.d(TAG, "sendSde. ConsumerId: ${LPLog.mask(identities)}, SDE: ${LPLog.mask(monitoringParams)}")

        if (!initialized) {
            LPLog.w(TAG, "Not initialized")
            callback.onError(MonitoringErrorType.NOT_INITIALIZED, null)
            return
        }

        // Unlike getEngagement, this method requires identities. A null or empty list fails with
        // PARAMETER_MISSING before the network is checked.
        if(identities.isNullOrEmpty()) {
            callback.onError(MonitoringErrorType.PARAMETER_MISSING, Exception("ConsumerId is mandatory"))
            return
        }

        if (!InternetConnectionService.isNetworkAvailable()) {
            LPLog.d(TAG, "No network. calling callback.onError")
            callback.onError(MonitoringErrorType.NO_NETWORK, null)
            return
        }

        monitoringTasksExecutor?.runSendSdeTask(identities, monitoringParams, callback)
    }

    /**
     * Post a [runnable] to the main thread.
     */
    fun postOnMainThread(runnable: Runnable) {
        // The runnable runs later on the main thread. If init has never run, the handler is null
        // and the runnable is dropped.
        appHandler?.post(runnable)
    }

    companion object {
        private const val TAG = "Monitoring"
    }
}
