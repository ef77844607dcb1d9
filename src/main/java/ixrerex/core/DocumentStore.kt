/*
 * Holds Documents built from a JSONArray and finds them by code. Every method synchronizes on the
 * instance, so a lookup cannot interleave with a reload.
 */
package ixrerex.core

import com.ixrerex.core.data.document.Document
import com.ixrerex.core.model.StaticModel
import org.json.JSONArray

class DocumentStore : StaticModel {

    private val documents = ArrayList<Document>()

    @Synchronized
    fun load(data: JSONArray?) {
        // The list is cleared first, so a null array leaves the store empty instead of keeping the
        // old documents.
        documents.clear()

        data?.let {
            documents.addAll(it.map(DocumentFactory))
        }
    }

    @Synchronized
    fun findByCode(code: String): Document? {
        // Scans the list in load order, so with duplicate codes the first loaded Document is
        // returned.
        documents.forEach {
            if (it.code == code) {
                return it
            }
        }

        return null
    }

    @Synchronized
    fun containsCode(code: String): Boolean {
        return findByCode(code) != null
    }
}
