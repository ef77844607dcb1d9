package org.tensorflow.lite.support.metadata

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * A stand-in for TensorFlow Lite's MetadataExtractor, which reads a stand-in model file (see
 * org.tensorflow.lite.Interpreter): its associated files are the model's "files" object, name to
 * text; a model without it has no metadata.
 */
class MetadataExtractor(model: ByteBuffer) {
    private val files = JSONObject(StandardCharsets.UTF_8.decode(model.duplicate().rewind()).toString()).optJSONObject("files")

    fun hasMetadata() = files != null

    val associatedFileNames: Set<String> get() = files?.keys()?.asSequence()?.toSet() ?: emptySet()

    fun getAssociatedFile(fileName: String): InputStream =
        ByteArrayInputStream(files!!.getString(fileName).toByteArray(StandardCharsets.UTF_8))
}
