/*
 * Fetches a brand's CSDS service URL map and passes it to the accounts controller. The CSDS domain
 * is chosen once at construction from the brand id prefix. If setCSDSMap reports a changed value,
 * the task reports a CSDS error even though the request succeeded; otherwise it reports success.
 * Certificate verification failures are reported separately from other request errors.
 */
package com.evdedex.messaging.commands.tasks

import android.content.Context
import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.messaging.R
import com.evdedex.infra.network.http.requests.CSDSRequest
import com.evdedex.messaging.LpError
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.controller.AccountsController
import com.evdedex.messaging.model.AmsConnectionAnalytics
import java.util.HashMap
import javax.net.ssl.SSLPeerUnverifiedException

class CsdsTask(context: Context, accountsController: AccountsController, brandId: String) : BaseAmsAccountConnectionTask() {

    /**
     * A brand id such as "qa123" or "le7" selects the QA URL resource, and any other id selects
     * the production one. This uses the constructor's brandId, while execute uses mBrandId.
     */
    private var csdsDomain: String = if (brandId.startsWith("qa") || brandId.startsWith("le")) {
        context.resources.getString(R.string.csds_qa_url)
    } else {
        context.resources.getString(R.string.csds_url)
    }

    private val mAccountsController  = accountsController


    override fun execute() {
        LPLog.d(TAG, "Running CSDS task...")

        AmsConnectionAnalytics.csdsTaskStart()

        val certificatePinningKeys = mAccountsController.getCertificatePinningKeys(mBrandId)

        CSDSRequest(csdsDomain, mBrandId, certificatePinningKeys, object : ICallback<HashMap<String, String>?, Exception> {
            override fun onSuccess(cSDSUrls: HashMap<String, String>?) {
                // A changed map is reported as an error carrying a new Exception, not as success.
                // Analytics are ended on both branches.
                if (mAccountsController.setCSDSMap(mBrandId, cSDSUrls)) {
                    LPLog.d(TAG, "onSuccess: One of the CSDS values had changed. Return error")
                    AmsConnectionAnalytics.csdsTaskEnd()
                    mCallback.onTaskError(TaskType.CSDS, LpError.CSDS, Exception("New CSDS values were set."))
                } else {
                    AmsConnectionAnalytics.csdsTaskEnd()
                    mCallback.onTaskSuccess()
                }
            }

            override fun onError(e: Exception?) {
                // INVALID_CERTIFICATE is one of the errors that ConcurrentTasks forwards even
                // after another task has already failed. Other request errors are reported as
                // plain CSDS errors.
                if (e is SSLPeerUnverifiedException)  {
                    mCallback.onTaskError(TaskType.INVALID_CERTIFICATE, LpError.INVALID_CERTIFICATE, e)
                } else {
                    mCallback.onTaskError(TaskType.CSDS, LpError.CSDS, e)
                }

            }

        }).execute()
    }

    override fun getName(): String {
        return TAG
    }

    companion object{
        private const val TAG = "CsdsTask"
    }

}
