package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel
import com.ixrerex.sdk.enums.IxrerexScanStep

open class ScanPartModel : StaticModel {
    var scanStep: IxrerexScanStep? = null
}

class DigitalDocumentType(val type: String)

class SelectionModel(val digitalDocumentType: DigitalDocumentType)

class DigitalIdScanPartModel(val selectionModel: SelectionModel) : ScanPartModel() {
    var result: String? = null
}

/**
 * A call's class and the parameters it was made with.
 */
class ApiCallDataModel<T>(val call: Class<*>, val data: Map<String, Any?>)

class AuthorizationModel : StaticModel {
    var token = ""
}
