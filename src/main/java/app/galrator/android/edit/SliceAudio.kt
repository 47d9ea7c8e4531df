package app.galrator.android.edit

import app.galrator.android.SharedHelpers.Companion.sliceMp3
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Cuts the audio into ~10-minute MP3 pieces in [outDir]; null when [src] isn't an MP3 that can be
 * cut.
 */
internal suspend fun CoroutineScope.sliceAudio(src: File, outDir: File): CloudTranscribe.Sliced? =
    sliceMp3(src, outDir, 10L * 60.0, "piece-", true)
