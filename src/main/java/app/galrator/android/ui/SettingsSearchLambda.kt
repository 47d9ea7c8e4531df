/*
 * Returns a value chosen by a classId fixed at construction: new state holders, settings updates,
 * arrow icons or JSON serializer descriptors. One instance therefore yields the same kind of
 * result on every call.
 */
package app.galrator.android.ui

import androidx.compose.runtime.mutableStateOf
import androidx.tracing.Trace

import app.galrator.android.feeds.Net

import kotlin.text.UStringsKt

import kotlinx.serialization.json.JsonArraySerializer
import kotlinx.serialization.json.JsonLiteralSerializer
import kotlinx.serialization.json.JsonNullSerializer
import kotlinx.serialization.json.`JsonObject$$ExternalSyntheticLambda0`
import kotlinx.serialization.json.JsonObjectSerializer
import kotlinx.serialization.json.JsonPrimitiveSerializer

/** Several small lambdas sharing one class, picked by [classId]. */
internal class SettingsSearchLambda(private val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        // Any id outside 0..13, negatives included, reaches the else branch and returns the JSON
        // array descriptor.
        return when (classId) {
            // Ids 0, 1, 2 and 7 build a new state holder on each call, starting as empty text, an
            // empty list, null and true.
            0 -> mutableStateOf("")
            1 -> mutableStateOf(emptyList<Any?>())
            2 -> mutableStateOf<Any?>(null)
            // Ids 3 to 6 pass a lambda to update on Trace.getSettings() and return Unit. Pairs 3/4
            // and 5/6 differ only in that lambda's argument.
            3 -> {
                Trace.getSettings().update(`ScreensKt$$ExternalSyntheticLambda8`(23))
                Unit
            }
            4 -> {
                Trace.getSettings().update(`ScreensKt$$ExternalSyntheticLambda8`(24))
                Unit
            }
            5 -> {
                Trace.getSettings().update(`JsonObject$$ExternalSyntheticLambda0`(4))
                Unit
            }
            6 -> {
                Trace.getSettings().update(`JsonObject$$ExternalSyntheticLambda0`(5))
                Unit
            }
            7 -> mutableStateOf(true)
            8 -> Net.getKeyboardArrowLeft()
            9 -> UStringsKt.getKeyboardArrowRight()
            10 -> JsonPrimitiveSerializer.descriptor
            11 -> JsonNullSerializer.descriptor
            12 -> JsonLiteralSerializer.descriptor
            13 -> JsonObjectSerializer.descriptor
            else -> JsonArraySerializer.descriptor
        }
    }

}
