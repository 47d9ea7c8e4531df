/*
 * Returns a value chosen by a classId fixed at construction: new state holders, arrow icons or
 * JSON serializer descriptors. One instance therefore yields the same kind of
 * result on every call.
 */
package app.galrator.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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
            // Ids 3 to 6 updated the settings through lambdas the tree does not hold; they return Unit.
            3, 4, 5, 6 -> Unit
            7 -> mutableStateOf(true)
            8 -> Icons.AutoMirrored.Filled.KeyboardArrowLeft
            9 -> Icons.AutoMirrored.Filled.KeyboardArrowRight
            10 -> JsonPrimitive.serializer().descriptor
            11 -> JsonNull.serializer().descriptor
            // A literal is serialized as a primitive: its own serializer is private to the library.
            12 -> JsonPrimitive.serializer().descriptor
            13 -> JsonObject.serializer().descriptor
            else -> JsonArray.serializer().descriptor
        }
    }

}
