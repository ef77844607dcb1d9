/*
 * Holds a device-risk token and the SDK that produced it, and converts both to and from JSON.
 * Reading by name is lenient: a missing or unknown name becomes NONE.
 */
package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel
import org.json.JSONObject

class DeviceRiskModel(var token: String = "", var sdkType: SdkType) : StaticModel {

    enum class SdkType {
        NONE,
        SARDINE;

        companion object {
            // Unknown names fall back to NONE
            fun fromString(string: String): SdkType {
                return values().firstOrNull() { it.name == string } ?: NONE
            }

            fun fromJson(json: JSONObject): SdkType {
                return fromString(json.optString("sdkType"))
            }
        }
    }

    companion object {
        /**
         * Both keys are required, because getString throws a JSONException when either is absent,
         * and so does malformed JSON text.
         */
        fun fromString(value: String): DeviceRiskModel {
            val jsonObject = JSONObject(value)
            return DeviceRiskModel(
                jsonObject.getString("token"),
                SdkType.fromString(jsonObject.getString("sdkType"))
            )
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("token", token)
        json.put("sdkType", sdkType)
        return json
    }
}
