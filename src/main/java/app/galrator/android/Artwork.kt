/*
 * Show and episode artwork. prefetchArtwork fetches an image over HTTP into the app's cache
 * directory; Artwork draws it, decoded with BitmapFactory at about the size asked for and kept in
 * a small memory cache, and draws a plain grey box while it loads or when it cannot be had.
 */
package app.galrator.android

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import app.galrator.android.feeds.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

/** Decoded images by size and url, least recently drawn first; the oldest go past 40. */
private val artMemory = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 40
}

/** The cache file of [url], named by its SHA-1. */
private fun artFile(url: String): File {
    val name = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    return File(File(GalratorApp.app.cacheDir, "art"), name)
}

/** The cached file of [url], fetched first when missing; null when the fetch fails. */
private fun fetchArt(url: String): File? {
    val file = artFile(url)
    if (file.length() > 0) return file
    val connection = Net.open(15_000, url)
    try {
        if (connection.responseCode != 200) return null
        file.parentFile?.mkdirs()
        // Written aside first, so a cut-off download never passes for the image.
        val part = File(file.path + ".part")
        connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
        return if (part.renameTo(file)) file else null
    } finally {
        connection.disconnect()
    }
}

/** [file] decoded at the largest power-of-two reduction that stays at least [px] on both sides. */
private fun decodeArt(file: File, px: Int): ImageBitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    while (bounds.outWidth / (sample * 2) >= px && bounds.outHeight / (sample * 2) >= px) sample *= 2
    return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
}

/** Fetches the image at [url] into the cache so that Artwork finds it there; failures are quiet. */
suspend fun prefetchArtwork(url: String) {
    withContext(Dispatchers.IO) { runCatching { fetchArt(url) } }
}

/** The image at [url] cropped to [modifier]'s size with [corner] rounding, decoded for about [px] pixels. */
@Composable
fun Artwork(url: String?, modifier: Modifier, corner: Dp, px: Int) {
    val key = url?.let { "$px $it" }
    var image by remember(key) { mutableStateOf(key?.let { synchronized(artMemory) { artMemory[it] } }) }
    if (url != null && key != null && image == null) {
        LaunchedEffect(key) {
            image = withContext(Dispatchers.IO) { runCatching { fetchArt(url)?.let { decodeArt(it, px) } }.getOrNull() }
                ?.also { synchronized(artMemory) { artMemory[key] = it } }
        }
    }
    val shape = RoundedCornerShape(corner)
    val shown = image
    if (shown == null) {
        Box(modifier.clip(shape).background(Color(0xFFDDDDDD)))
    } else {
        Image(shown, null, modifier.clip(shape), contentScale = ContentScale.Crop)
    }
}
