/*
 * Reads a document from JSON; "code" must be present, "name" may be absent.
 */
package com.ixrerex.core.data.document

import org.json.JSONObject

class Document(json: JSONObject) {
    val code: String = json.getString("code")
    val name: String = json.optString("name")
}
