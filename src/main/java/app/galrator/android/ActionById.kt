/*
 * Single callable whose integer id picks one of many small zero-argument actions or value
 * factories: reading settings, toggling playback, building a slider icon and a dither brush,
 * clearing web sign-in data, and driving the Feedback queue. Cases 11 to 13 all work on the shared
 * Feedback.queue and end with Feedback.publish(), and cases 14 to 16 hand case 13 or 12 to
 * Feedback.onMain instead of running them inline. Cases 20, 23 and 24 return fresh Compose state
 * holders, and any id not listed yields a new empty-string state.
 */
package app.galrator.android

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import android.webkit.CookieManager
import android.webkit.WebStorage

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import app.galrator.android.edit.ChatGPT
import app.galrator.android.model.Settings
import app.galrator.android.ui.ContentLambda
import app.galrator.android.ui.Feedback
import app.galrator.android.ui.Pane
import app.galrator.android.ui.reopenPane


class ActionById(val id: Int) : () -> Any? {

    override fun invoke(): Any? {
        return when (id) {
            0 -> Unit
            1 -> {
                // Configured API keys plus any ChatGPT session tokens.
                val v = GalratorApp.settings.v
                val keys = listOf(v.groqKey, v.geminiKey, v.notionKey, v.readwiseKey)
                val session = ChatGPT.session
                val accessToken = session.value?.accessToken
                val refreshToken = session.value?.refreshToken
                // Null tokens are dropped, so the result has four entries with no session and up
                // to six otherwise; the four configured keys stay in even when null.
                keys + arrayOf(accessToken, refreshToken).filterNotNull()
            }
            2 -> GalratorApp.settings.v.hideExplicit
            3 -> {
                GalratorApp.player.toggle()
                Unit
            }
            4 -> false
            5 -> emptyList<Any>()
            6 -> {
                val knobRadius = 2.2f
                val builder = ImageVector.Builder("Sliders", 24.dp, 24.dp, 24f, 24f)
                // Each row: y of the slider line, x of its knob.
                for ((y, knobX) in listOf(6f to 15f, 12f to 9f, 18f to 14f)) {
                    builder.path(
                        fill = null,
                        stroke = SolidColor(Color.Black),
                        strokeLineWidth = 2f,
                        strokeLineCap = StrokeCap.Round,
                    ) {
                        moveTo(3f, y)
                        // Each row is a line from x 3 to 21 broken around the knob; for the first
                        // row (y 6, knob x 15) that is 3 to 12.8 and 17.2 to 21, leaving a gap
                        // exactly the knob's width.
                        lineTo(knobX - knobRadius, y)
                        moveTo(knobX + knobRadius, y)
                        lineTo(21f, y)
                        moveTo(knobX - knobRadius, y)
                        // Two half-circle arcs, across the 4.4 diameter to the right and then
                        // back, draw the knob outline centred on knobX.
                        arcToRelative(knobRadius, knobRadius, 0f, true, true, 2 * knobRadius, 0f)
                        arcToRelative(knobRadius, knobRadius, 0f, true, true, -2 * knobRadius, 0f)
                        close()
                    }
                }
                builder.build()
            }
            7 -> {
                GalratorApp.player.toggle()
                Unit
            }
            8 -> {
                ChatGPT.store(null)
                // Cookie and web storage clearing is wrapped so a failure there cannot escape
                // after the ChatGPT session was already cleared.
                runCatching {
                    val cookies = CookieManager.getInstance()
                    cookies.removeAllCookies(null)
                    cookies.flush()
                    WebStorage.getInstance().deleteAllData()
                }
                Unit
            }
            9 -> {
                GalratorApp.settings.update { ContentLambda(9)(it) as Settings.Values }
                Unit
            }
            10 -> {
                GalratorApp.settings.update { ContentLambda(10)(it) as Settings.Values }
                Unit
            }
            11 -> {
                // Drop everything queued, keeping only a protected active entry, and expire it all.
                val queue = Feedback.queue
                val active = queue.active
                // An unprotected active entry is discarded without its onExpire callback; only a
                // protected one is expired along with every offer.
                val kept = (if (active != null) listOf(active) else emptyList()).filter { it.protected }
                val offers = queue.offers
                val expired = kept + offers.toList()
                // State is cleared before the callbacks run, so any callback that reads or refills
                // the queue sees it already empty.
                queue.active = null
                offers.clear()
                queue.notice = null
                for (entry in expired) {
                    entry.onExpire?.invoke()
                }
                Feedback.publish()
                Unit
            }
            12 -> {
                val queue = Feedback.queue
                // Only a protected active entry is acted on: the queue moves past it first, then
                // its onAction runs.
                val entry = queue.active?.takeIf { it.protected }
                if (entry != null) {
                    queue.advance()
                    entry.onAction?.invoke()
                }
                Feedback.publish()
                Unit
            }
            13 -> {
                val queue = Feedback.queue
                val active = queue.active
                // A protected entry is never skipped here; it leaves the queue only through case
                // 12's action or case 11's clear.
                if (active == null || !active.protected) {
                    queue.advance()
                }
                Feedback.publish()
                Unit
            }
            14 -> {
                Feedback.onMain { ActionById(13)() }
                Unit
            }
            15 -> {
                Feedback.onMain { ActionById(12)() }
                Unit
            }
            16 -> {
                Feedback.onMain { ActionById(13)() }
                Unit
            }
            17 -> Unit
            18 -> null
            19 -> Unit
            20 -> {
                val state = mutableStateOf(reopenPane ?: Pane.Art)
                // The pending pane is consumed, so the next state created falls back to Pane.Art.
                reopenPane = null
                state
            }
            21 -> {
                // 4x4 tile with two black pixels on the diagonal, repeated as a dither pattern.
                val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                bitmap.setPixel(0, 0, 0xFF000000.toInt())
                bitmap.setPixel(2, 2, 0xFF000000.toInt())
                // All other pixels stay transparent, so the repeated tile darkens 2 of every 16
                // pixels.
                val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                ShaderBrush(shader)
            }
            22 -> Unit
            23 -> {
                // Start on tab 0 if enabled, else the first enabled tab in order other than 3 and 4.
                val v = GalratorApp.settings.v
                var tab = 0
                if (!v.tabOn(0)) {
                    // Example: with tab 0 off and tabOrder 3, 2, 1 where 3 and 2 are on, tab 3 is
                    // skipped and 2 is chosen; if no tab qualifies the start stays 0.
                    val first = v.tabOrder.firstOrNull { it !in setOf(3, 4) && v.tabOn(it) }
                    if (first != null) {
                        tab = first
                    }
                }
                mutableIntStateOf(tab)
            }
            24 -> mutableStateOf(false)
            25 -> {
                Actions.checkForNew()
                Unit
            }
            26 -> {
                Actions.checkForNew()
                Unit
            }
            27 -> Icons.AutoMirrored.Filled.KeyboardArrowLeft
            28 -> Icons.AutoMirrored.Filled.KeyboardArrowRight
            else -> mutableStateOf("")
        }
    }
}
