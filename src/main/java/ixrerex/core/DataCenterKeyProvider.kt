package ixrerex.core

import com.ixrerex.sdk.enums.IxrerexDataCenter
import ixrerex.core.AleKeys.ALE_KEY_ID_EU
import ixrerex.core.AleKeys.ALE_KEY_ID_SG
import ixrerex.core.AleKeys.ALE_KEY_ID_US
import ixrerex.core.AleKeys.ALE_PUBLIC_KEY_EU
import ixrerex.core.AleKeys.ALE_PUBLIC_KEY_SG
import ixrerex.core.AleKeys.ALE_PUBLIC_KEY_US

internal class DataCenterKeyProvider : DataCenterKeys {

    /**
     * The when is exhaustive over IxrerexDataCenter, so adding a data center fails to compile until
     * a config is mapped here.
     */
    override fun getKeyConfig(dataCenter: IxrerexDataCenter): KeyConfig {
        return when (dataCenter) {
            IxrerexDataCenter.EU -> euKeyConfig
            IxrerexDataCenter.US -> usKeyConfig
            IxrerexDataCenter.SG -> sgKeyConfig
        }
    }

    /**
     * Keys for all three data centers load eagerly when the provider is constructed, not when
     * first requested.
     */
    private val euKeyConfig = KeyConfig(AleKeyLoader.loadEu(), ALE_KEY_ID_EU, ALE_PUBLIC_KEY_EU)
    private val usKeyConfig = KeyConfig(AleKeyLoader.loadUs(), ALE_KEY_ID_US, ALE_PUBLIC_KEY_US)
    private val sgKeyConfig = KeyConfig(AleKeyLoader.loadSg(), ALE_KEY_ID_SG, ALE_PUBLIC_KEY_SG)
}
