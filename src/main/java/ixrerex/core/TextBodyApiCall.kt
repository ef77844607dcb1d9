package ixrerex.core

import com.ixrerex.commons.log.LogUtils
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.network.ApiCall
import java.io.OutputStream

abstract class TextBodyApiCall<T>(apiCallSettings: SdkComponents, apiCallDataModel: ApiCallDataModel<*>)
    : ApiCall<T>(apiCallSettings, apiCallDataModel) {

    @JvmField
    var requestBody = ""

    /**
     * Writes the same default-charset bytes that prepareRequest measured, so prepareRequest must
     * run first or an empty body is sent.
     */
    override fun fillRequest(outputStream: OutputStream) = outputStream.write(requestBody.toByteArray())

    /**
     * Returns the body size in bytes, not characters; multi-byte characters make the two differ.
     */
    override fun prepareRequest(): Int {
        requestBody = getRequest()
        LogUtils.logServerRequest(javaClass.simpleName, this.requestBody)
        return requestBody.toByteArray().size
    }

    /**
     * returns the request that should be sent to the server
     * @return the request body as a string
     */
    abstract fun getRequest(): String
}
