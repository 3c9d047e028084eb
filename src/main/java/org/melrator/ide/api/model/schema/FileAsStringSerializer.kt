/*
 * Serializes a File as a single string holding its path, and rebuilds the File from that string,
 * so every File field in the schema appears as a path.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a [File] as its path. */
object FileAsStringSerializer : KSerializer<File> {
    override val descriptor = PrimitiveSerialDescriptor("java.io.File", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: File) = encoder.encodeString(value.path)

    /**
     * The path is kept as written, so a relative path stays relative.
     */
    override fun deserialize(decoder: Decoder) = File(decoder.decodeString())
}
