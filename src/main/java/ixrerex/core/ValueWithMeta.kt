/*
 * Pairs a value with optional MetaInfo and renders both as one JSON object under the keys "value"
 * and "metainfo".
 */
package ixrerex.core

import com.ixrerex.analytics.MetaInfo
import org.json.JSONObject
import java.io.Serializable

class ValueWithMeta<T>(val value: T, val metaInfo: MetaInfo?) : Serializable {

    fun toJson(): JSONObject {
        val json = JSONObject()

        val v = when {
            // A Map is wrapped in a JSONObject so it is written as nested JSON; other values are
            // put as they are.
            value is Map<*, *> -> JSONObject(value)
            else -> value
        }

        json.put("value", v)

        // The metainfo key is left out when metaInfo is null or empty.
        if (metaInfo != null && metaInfo.isNotEmpty()) {
            json.put("metainfo", JSONObject(metaInfo))
        }
        return json
    }
}
