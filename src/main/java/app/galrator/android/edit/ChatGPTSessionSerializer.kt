/*
 * Reads and writes ChatGPT.Session by hand as a six-field structure, with email optional and
 * nullable. deserialize accepts fields in any order and records each one it sees in a bit mask.
 * Once the structure ends, it throws MissingFieldException naming any of the first five fields
 * that never appeared. serialize always writes the five required fields, and writes email only
 * when it is non-null or the encoder asks for defaults.
 */
package app.galrator.android.edit

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ChatGPTSessionSerializer : KSerializer<ChatGPT.Session> {
    /**
     * The element indices 0 to 5 declared here are the ones both methods use, so reordering these
     * lines would send values to the wrong fields.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("app.galrator.android.edit.ChatGPT.Session") {
            element<String>("clientId")
            element<String>("accessToken")
            element<String>("refreshToken")
            element<Long>("expiresAt")
            element<String>("scope")
            // isOptional lets saved data leave email out, in which case it decodes as null.
            element("email", String.serializer().nullable.descriptor, isOptional = true)
        }

    @OptIn(ExperimentalSerializationApi::class)
    override fun deserialize(decoder: Decoder): ChatGPT.Session {
        val dec = decoder.beginStructure(descriptor)
        var clientId: String? = null
        var accessToken: String? = null
        var refreshToken: String? = null
        // The 0L is only a placeholder; bit 8 records whether expiresAt was actually read.
        var expiresAt = 0L
        var scope: String? = null
        var email: String? = null
        // Bit n is set when element n is decoded: clientId 1, accessToken 2, refreshToken 4,
        // expiresAt 8, scope 16, email 32.
        var bits = 0
        var index: Int
        // Loops until the decoder reports the structure done; indices arrive in input order, not
        // necessarily from 0 to 5.
        while (dec.decodeElementIndex(descriptor).also { index = it } != CompositeDecoder.DECODE_DONE) {
            when (index) {
                0 -> {
                    clientId = dec.decodeStringElement(descriptor, 0)
                    bits = bits or 1
                }
                1 -> {
                    accessToken = dec.decodeStringElement(descriptor, 1)
                    bits = bits or 2
                }
                2 -> {
                    refreshToken = dec.decodeStringElement(descriptor, 2)
                    bits = bits or 4
                }
                3 -> {
                    expiresAt = dec.decodeLongElement(descriptor, 3)
                    bits = bits or 8
                }
                4 -> {
                    scope = dec.decodeStringElement(descriptor, 4)
                    bits = bits or 16
                }
                5 -> {
                    // Accepts an explicit null as well as a string.
                    email = dec.decodeNullableSerializableElement(
                        descriptor,
                        5,
                        String.serializer(),
                        email,
                    )
                    bits = bits or 32
                }
                else -> throw SerializationException("An unknown field for index $index")
            }
        }
        dec.endStructure(descriptor)
        // Fields 0-4 are required; only email is optional.
        if ((bits and 0x1F) != 0x1F) {
            val missing = (0 until 5).filter { (bits and (1 shl it)) == 0 }.map { descriptor.getElementName(it) }
            throw MissingFieldException(missing, descriptor.serialName)
        }
        // The non-null assertions cannot fail here, because the mask check above proved each
        // required value was decoded.
        return ChatGPT.Session(
            clientId = clientId!!,
            accessToken = accessToken!!,
            refreshToken = refreshToken!!,
            expiresAt = expiresAt,
            scope = scope!!,
            email = email,
        )
    }

    @OptIn(ExperimentalSerializationApi::class)
    override fun serialize(encoder: Encoder, value: ChatGPT.Session) {
        val enc = encoder.beginStructure(descriptor)
        enc.encodeStringElement(descriptor, 0, value.clientId)
        enc.encodeStringElement(descriptor, 1, value.accessToken)
        enc.encodeStringElement(descriptor, 2, value.refreshToken)
        enc.encodeLongElement(descriptor, 3, value.expiresAt)
        enc.encodeStringElement(descriptor, 4, value.scope)
        // A null email is left out of the output unless the encoder is configured to write
        // defaults.
        if (enc.shouldEncodeElementDefault(descriptor, 5) || value.email != null) {
            enc.encodeNullableSerializableElement(
                descriptor,
                5,
                String.serializer(),
                value.email,
            )
        }
        enc.endStructure(descriptor)
    }
}
