/*
 * Encryption at rest for the stored secrets: the API keys in settings and the ChatGPT session
 * file. seal encrypts a text with AES-GCM under a key of this install, kept in the app's private
 * no-backup folder, and open reverses it. A secret stored before sealing came in is plain text: it
 * opens as it is, and migrate gives its sealed form so the caller can rewrite it. redact takes the
 * stored secrets out of a text, for the problem log.
 */
package app.galrator.android.model

import android.util.Base64
import app.galrator.android.GalratorApp
import app.galrator.android.edit.ChatGPT
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Sealed {
    /** Starts every sealed text; a stored text without it is from before sealing. */
    private const val PREFIX = "sealed1:"

    /**
     * The install's 256-bit AES key, made on first use. It lives in noBackupFilesDir, so a backup
     * carries the sealed texts but not their key, and they open as "" where it is restored.
     */
    private val key by lazy {
        val f = File(GalratorApp.app.noBackupFilesDir, "sealed.key")
        val bytes = f.takeIf { it.length() == 32L }?.readBytes() ?: ByteArray(32).also { b ->
            SecureRandom().nextBytes(b)
            // Written whole under another name first, so a crash can't leave half a key.
            val tmp = File(f.path + ".tmp")
            tmp.writeBytes(b)
            if (!tmp.renameTo(f)) throw IOException("Couldn't store the key")
        }
        SecretKeySpec(bytes, "AES")
    }

    /**
     * [text] encrypted: PREFIX, then Base64 of a fresh 12-byte nonce followed by the ciphertext and
     * its tag. An empty text stays empty.
     */
    fun seal(text: String): String {
        if (text.isEmpty()) return ""
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return PREFIX + Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * The plain text of a stored [text]. Null gives "", and a text in the older plain form is
     * returned as it is. A sealed text that doesn't open (its key is gone, or it was altered) gives
     * "", as if nothing were stored.
     */
    fun open(text: String?): String {
        if (text == null || !text.startsWith(PREFIX)) return text ?: ""
        return runCatching {
            val bytes = Base64.decode(text.substring(PREFIX.length), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
            String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
        }.getOrDefault("")
    }

    /**
     * The sealed form of a stored [text] that is still plain, to be written in its place; null when
     * there is nothing to rewrite (nothing stored, or already sealed).
     */
    fun migrate(text: String?): String? =
        if (text.isNullOrEmpty() || text.startsWith(PREFIX)) null else seal(text)

    /**
     * [text] with each stored secret (the four API keys and the ChatGPT tokens) replaced by
     * "[key]". Only secrets of at least eight characters are replaced; shorter ones are left in the
     * text, as they could match ordinary words.
     */
    fun redact(text: String): String {
        val s = GalratorApp.settings.v
        val session = ChatGPT.session.value
        return listOfNotNull(s.groqKey, s.geminiKey, s.notionKey, s.readwiseKey, session?.accessToken, session?.refreshToken)
            .filter { it.length >= 8 }
            .fold(text) { out, secret -> out.replace(secret, "[key]") }
    }
}
