/*
 * Handles one decoded QR text on the main thread. The text is ignored while a check is running, or
 * while the same text is still blocked after an earlier failure. Otherwise it is parsed as a keys
 * code, and each key is checked off the main thread. Keys that pass are written to settings
 * together with their service choice. Full success shows feedback and navigates back, while any
 * failure shows a message and blocks the text. The shared states checking, failedCode, failedUntil
 * and lastOther carry this across the many handlers created, one per decoded frame.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.edit.WorkService
import app.galrator.android.model.SetupQr
import java.io.ByteArrayOutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QrCodeHandler(private val text: String, private val scope: kotlinx.coroutines.CoroutineScope, private val checking: MutableState<Boolean>, private val failedCode: MutableState<String?>, private val failedUntil: MutableState<Long>, private val lastOther: MutableState<String?>, private val message: MutableState<String?>, private val nav: Nav) : Runnable {
    override fun run() {
        if(!checking.value) {
          // A text that failed before gets through only once failedUntil is reached. With
          // Long.MAX_VALUE that never happens.
          if(text != failedCode.value || System.currentTimeMillis() >= failedUntil.value) {
            val code = parseKeysCode(text)
            if(code == null) {
              // lastOther stops the same non-matching text, seen on every frame, from setting the
              // message again and again.
              if(text != lastOther.value) {
                lastOther.value = text
                message.value = "That's not a CompactCast setup code."
              }
            } else {
              // checking is set before launching, so handlers for later frames return at once.
              // Only the failure path clears it again.
              checking.value = true
              message.value = "Checking the keys\u2026"
              scope.launch {
            // Each key is verified before anything is kept.
            val groqCheck = code.groq?.let { key -> withContext(Dispatchers.IO) { runCatching { app.galrator.android.SharedHelpers.checkKey(key) } } }
            val geminiCheck = code.gemini?.let { key -> withContext(Dispatchers.IO) { runCatching { app.galrator.android.edit.Gemini.loadModels(key) } } }
            val savedGroq = groqCheck?.isSuccess == true
            val savedGemini = geminiCheck?.isSuccess == true
            // Settings are written once, and only the fields for keys that passed change. A failed
            // key keeps the old key and the old service choice.
            if(savedGroq || savedGemini) GalratorApp.app.settings.update {
              it.copy(
                  transcriber = if(savedGroq) "groq" else it.transcriber, groqKey = if(savedGroq) code.groq!! else it.groqKey,
                  editor = if(savedGemini) "gemini" else it.editor, geminiKey = if(savedGemini) code.gemini!! else it.geminiKey) }
            if(savedGroq) WorkService.restartIfOnDevice()
            val saved = listOfNotNull(if(savedGroq) "Groq" else null, if(savedGemini) "Gemini" else null)
            val failures = listOfNotNull(groqCheck?.exceptionOrNull()?.let { problem("Groq", it) }, geminiCheck?.exceptionOrNull()?.let { problem("Gemini", it) })
            // Example: if Groq passes and Gemini fails, ok is "Groq key saved", so the message
            // becomes "Groq key saved." followed by the Gemini problem text.
            val ok = when(saved.size) {
              1 -> "${saved[0]} key saved"
              2 -> "Groq and Gemini keys saved"
              else -> null
            }
            if(failures.isEmpty()) {
              Feedback.show(ok ?: "Keys saved")
              nav.back()
            } else {
              message.value = (listOfNotNull(ok?.plus(".")) + failures).joinToString(" ")
              // After a network failure the same code may be checked again in 10 seconds;
              // any other failure keeps it from being checked again.
              val check = listOfNotNull(groqCheck?.exceptionOrNull(), geminiCheck?.exceptionOrNull())
              // Example: if Groq times out but Gemini fails with any other exception, outage is
              // false and failedUntil becomes Long.MAX_VALUE.
              val outage = check.all { it is java.net.UnknownHostException || it is java.net.ConnectException || it is java.net.SocketTimeoutException }
              failedCode.value = text
              failedUntil.value = if(outage) System.currentTimeMillis() + 10_000 else Long.MAX_VALUE
              checking.value = false
              // Clearing lastOther lets a non-matching text show its message again even if it was
              // the last one seen.
              lastOther.value = null
            }
              }
            }
          }
        }
    }
}

// The text for a key that failed its check, e.g. "Groq key not saved: Groq answered 401." Network
// failures (the three kinds run counts as an outage) ask for a connection instead of a reason.
private fun problem(service: String, e: Throwable): String = "$service key not saved: " +
    if(e is java.net.UnknownHostException || e is java.net.ConnectException || e is java.net.SocketTimeoutException) "couldn't reach $service. Check the connection."
    else (e.message ?: "$service didn't accept it.")

// Reads "demostudio-keys:v1?groq=...&gemini=..."; null when it isn't such a code, holds no key,
// or a key contains whitespace or control characters.
private fun parseKeysCode(text: String): SetupQr.Keys? {
    val trimmed = text.trim()
    // The prefix match ignores case, and the prefix's 16 characters are cut off on the next line.
    if(!trimmed.startsWith("demostudio-keys:", ignoreCase = true)) return null
    val rest = trimmed.substring(16)
    // The version must be v1 in any case and must be followed by a '?'. For example,
    // "demostudio-keys:v1" alone is rejected.
    if(!rest.substringBefore('?').equals("v1", ignoreCase = true) || !rest.contains('?')) return null
    var groq: String? = null
    var gemini: String? = null
    // A part without '=' gets an empty value and is skipped. Unknown names are ignored, and a
    // later duplicate name replaces an earlier one.
    for(part in rest.substringAfter('?', rest).split('&')) {
        val name = part.substringBefore('=').trim().lowercase()
        var raw = part.substringAfter('=', "")
        if(raw.contains('%')) {
            // Percent-decoding; a '%' without two hex digits after it is kept as it is
            val bytes = ByteArrayOutputStream()
            var i = 0
            while(i < raw.length) {
                val c = raw[i]
                // Example: raw "ab%2Bc" turns "%2B" into byte 43, giving "ab+c". For "%zz", high
                // is null, so '%' is written as a plain character and the loop moves on by one.
                val high = if(c == '%' && i + 2 < raw.length) raw[i + 1].digitToIntOrNull(16) else null
                val low = if(high != null) raw[i + 2].digitToIntOrNull(16) else null
                val byte = if(high != null && low != null) high * 16 + low else null
                if(byte != null) {
                    bytes.write(byte)
                    i += 3
                    continue
                }
                // Plain characters are written as UTF-8 bytes, so they join the decoded bytes in
                // one UTF-8 string.
                bytes.write(c.toString().toByteArray(Charsets.UTF_8))
                i++
            }
            raw = bytes.toString("UTF-8")
        }
        // A value that is empty after trimming is skipped, not rejected.
        val value = raw.trim().takeIf { it.isNotEmpty() } ?: continue
        if(value.any { it.isWhitespace() || Character.isISOControl(it) }) return null
        when(name) {
            "groq" -> groq = value
            "gemini" -> gemini = value
        }
    }
    // At least one key is required, so a code with only unknown or empty parts yields null.
    return if(groq == null && gemini == null) null else SetupQr.Keys(groq, gemini)
}
