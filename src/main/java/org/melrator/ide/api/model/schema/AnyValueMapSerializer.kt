package org.melrator.ide.api.model.schema

import java.util.SortedMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a map of YAML values (strings, numbers, booleans, null, lists and maps) as a JSON object,
 * and reads it back into the same kinds of values. JSON only.
 */
object AnyValueMapSerializer : KSerializer<SortedMap<String, Any?>> {
    private val delegate = JsonObject.serializer()
    override val descriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: SortedMap<String, Any?>) =
        (encoder as JsonEncoder).encodeJsonElement(toJson(value))

    override fun deserialize(decoder: Decoder): SortedMap<String, Any?> =
        (decoder as JsonDecoder).decodeJsonObject().mapValues { fromJson(it.value) }.toSortedMap()

    private fun JsonDecoder.decodeJsonObject() = decodeJsonElement() as JsonObject

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    private fun fromJson(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { fromJson(it.value) }
        is JsonArray -> element.map { fromJson(it) }
        is JsonPrimitive -> if (element.isString) element.content
            else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
    }
}
