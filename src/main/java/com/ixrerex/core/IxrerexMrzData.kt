package com.ixrerex.core

/**
 * The MRZ lines of a document and which of its fields were found valid.
 */
class IxrerexMrzData {
    var mrzLine1: String? = null
    var mrzLine2: String? = null
    var mrzLine3: String? = null
    /**
     * Keyed by field name in sorted order; setting a field again replaces its value.
     */
    val validFields = sortedMapOf<String, Boolean>()

    /**
     * Each setter returns the field's earlier value, or null if it had none.
     */
    fun setDobValid(valid: Boolean) = validFields.put("dob", valid)
    fun setIdNumberValid(valid: Boolean) = validFields.put("idNumber", valid)
    fun setExpiryDateValid(valid: Boolean) = validFields.put("expiryDate", valid)
    fun setPersonalNumberValid(valid: Boolean) = validFields.put("personalNumber", valid)
    fun setCompositeValid(valid: Boolean) = validFields.put("composite", valid)
}
