package org.melrator.ide.api.model.schema

import com.android.tools.lightbuild.private_.api.YamlParser
import java.util.SortedMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a map of YAML values (strings, numbers, booleans, null, lists and maps) as a JSON object.
 * JSON only, and write only: nothing reads the export back.
 */
object AnyValueMapSerializer : KSerializer<SortedMap<String, Any?>> {
    private val delegate = JsonObject.serializer()
    override val descriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: SortedMap<String, Any?>) =
        (encoder as JsonEncoder).encodeJsonElement(YamlParser.toJson(value))

    override fun deserialize(decoder: Decoder): SortedMap<String, Any?> =
        throw UnsupportedOperationException("BuildInfo.env is written only")
}
