/*
 * Resolves one brand's connection settings for push work: the service domain, consumer id, auth
 * token, pinning keys and auth type. Each getter first reads the messaging controller's account or
 * user data. When that value is null or empty, it falls back to the active consumer from Infra, or
 * to stored preferences for the domain. The companion cleanup clears cached static state held by
 * three messaging commands.
 */
package com.evdedex.messaging.commands.pusher

import com.evdedex.infra.Infra
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.messaging.Messaging

class PusherHelper(val brandId: String,
                   val messagingController: Messaging) {


    /**
     * The preference fallback is read with a null default, so both sources missing yields null.
     */
    fun getPusherDomain(): String? {
        val serviceUrl = messagingController.mAccountsController.getServiceUrl(brandId, "pusher")
        return if (serviceUrl.isNullOrEmpty()) {
            PreferenceManager.getInstance().getStringValue("pusher", brandId, null)
        } else {
            serviceUrl
        }
    }

    fun getConsumerId(): String? {
        var consumerId = messagingController.amsUsers.getConsumerId(brandId)
        // The fallback runs only when there is an active consumer. Otherwise an empty id from
        // amsUsers is returned unchanged as "".
        if (consumerId.isNullOrEmpty() && Infra.instance.consumerManager.hasActiveConsumer()){
            consumerId = Infra.instance.consumerManager.activeConsumer?.consumerId
        }
        return consumerId;
    }

    fun getAuthToken(): String? {
        var authToken = messagingController.mAccountsController.getToken(brandId)
        // Same fallback rule as the consumer id: an empty token stays empty when no consumer is
        // active.
        if (authToken.isNullOrEmpty() && Infra.instance.consumerManager.hasActiveConsumer()){
            authToken = Infra.instance.consumerManager.activeConsumer?.lpToken
        }

        return authToken
    }

    fun getCertificatePinningKeys(): List<String>? {
        var certificateKeys =
            messagingController.mAccountsController.getCertificatePinningKeys(brandId)

        // isNullOrEmpty also treats an empty key list as missing, so an account holding zero keys
        // takes the consumer's keys instead.
        if (certificateKeys.isNullOrEmpty() && Infra.instance.consumerManager.hasActiveConsumer()){
            certificateKeys =
                Infra.instance.consumerManager.activeConsumer?.lpAuthenticationParams?.certificatePinningKeys
        }
        return certificateKeys
    }

    fun getAuthType(): String? {

        val consumerManager = Infra.instance.consumerManager

        // The safe calls make a missing account count the same as missing params. Unlike the other
        // getters, only null triggers the fallback here.
        var authParams = messagingController.mAccountsController
                ?.getAccount(brandId)
                ?.lpAuthenticationParams

        if (authParams == null){

            authParams = if(consumerManager.hasActiveConsumer()){
                consumerManager.activeConsumer?.lpAuthenticationParams
            }else{
                null
            }
        }

        // Returns the enum constant's name, or null when the params or their authType are absent.
        return authParams?.authType?.name
    }

    companion object {
        /**
         * All three clears act on static command state, so this affects every brand at once.
         */
        fun cleanup() {
            SendReadAcknowledgementCommand.clearAcknowledgedConversations()
            GetUnreadMessagesCountCommand.clearMappedUnreadCount()
            ClearUnreadMessagesCountCommand.clearRequestState()
        }
    }
}
