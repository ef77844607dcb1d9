/*
 * Wraps each JSON array element as a Document; an element that is not a JSONObject makes the cast
 * throw.
 */
package ixrerex.core

import com.ixrerex.core.data.document.Document
import org.json.JSONObject

object DocumentFactory : (Any) -> Document {
    override fun invoke(json: Any): Document {
        return Document(json as JSONObject)
    }
}
