package app.galrator.android.edit

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Cuts the audio into ~10-minute MP3 pieces in [outDir].
 */
internal suspend fun CoroutineScope.sliceAudio(src: File, outDir: File): List<CloudTranscribe.Chunk> =
    sliceMp3(src, outDir, 10L * 60.0, "piece-", true)
