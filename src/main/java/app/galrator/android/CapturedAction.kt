/*
 * Runs one of several unrelated no-argument actions: each instance stores a kind number and one
 * captured value, and `invoke` casts that value to the type its kind expects. A captured value of
 * the wrong type fails with a ClassCastException only when `invoke` is called. Most branches act
 * for their effect and return Unit; kind 1 returns a scroll limit, and kinds from 6 up return
 * serialization values.
 */
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package app.galrator.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableDoubleState

import app.galrator.android.play.BackgroundPlay
import app.galrator.android.play.NoticeGate.Ticket
import app.galrator.android.ui.Feedback

import kotlin.jvm.internal.Ref

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.StructureKind

@Suppress("UNCHECKED_CAST")
class CapturedAction(val kind: Int, val captured: Any?) : () -> Any? {
    /** Opens the settings screens that allow background playback. */
    constructor(context: Context) : this(5, context)

    override fun invoke(): Any? = when (kind) {
        0 -> {
            // The actions run in list order, and the message appears only after all of them
            // return. If one action throws, the remaining actions and the message are skipped.
            for (act in captured as ArrayList<() -> Any?>) act()
            Feedback.show("Restored.")
            Unit
        }
        1 -> {
            (captured as ScrollState).maxValue
        }
        2 -> {
            (captured as Ref.FloatRef).element = 0f
            Unit
        }
        3 -> {
            Actions.playNotice((captured as Ticket).id, true)
            Unit
        }
        4 -> {
            (captured as MutableDoubleState).doubleValue = -1.0
            Unit
        }
        5 -> {
            val context = captured as Context
            val packageUri = Uri.parse("package:" + context.packageName)
            // Screens to try in order; the first one that opens is enough.
            val intents = buildList {
                // On devices from one manufacturer (matched case-insensitively), the battery-usage
                // detail screen is left out, so the list starts with the battery-optimization
                // screen.
                if (!Build.MANUFACTURER.equals("Calralin", ignoreCase = true)) {
                    add(Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL", packageUri))
                }
                add(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                add(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri))
            }
            val fromActivity = context is Activity
            // `any` stops at the first screen that starts, so the later intents are never
            // launched. `sentToSettings` is false only when every start threw.
            BackgroundPlay.sentToSettings = intents.any { intent ->
                runCatching {
                    // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or Android
                    // rejects the start. `runCatching` turns that rejection, or a missing screen,
                    // into a failure that moves on to the next intent.
                    context.startActivity(
                        if (fromActivity) intent else intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }.isSuccess
            }
            Unit
        }
        6 -> {
            val descriptor = captured as SerialDescriptor
            descriptor.hashCode()
        }
        else -> {
            buildSerialDescriptor(
                "kotlin.Unit",
                StructureKind.MAP,
                *arrayOf<SerialDescriptor>(),
            )
        }
    }
}
