/*
 * Stand-in for the companion computer, which reads the phone's library over adb as the shell
 * user: `content read --uri content://<authority>/<path>` and `content call --method <m> --arg <a>`.
 * It makes the same two requests through a ContentResolver with the shell's uid (2000), and nothing
 * more.
 */
package app.galrator.stubs

import android.content.ContentResolver
import android.net.Uri
import org.robolectric.shadows.ShadowBinder

class CompanionComputer(private val resolver: ContentResolver, private val authority: String, private val uid: Int = 2000) {
    fun read(path: String): ByteArray = asCaller {
        resolver.openInputStream(Uri.parse("content://$authority/$path"))!!.use { it.readBytes() }
    }

    fun call(method: String, arg: String): String? = asCaller {
        resolver.call(Uri.parse("content://$authority"), method, arg, null)?.getString("json")
    }

    private fun <T> asCaller(block: () -> T): T {
        ShadowBinder.setCallingUid(uid)
        try {
            return block()
        } finally {
            ShadowBinder.reset()
        }
    }
}
