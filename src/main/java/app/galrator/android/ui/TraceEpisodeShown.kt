package app.galrator.android.ui

import androidx.tracing.Trace
import app.galrator.android.model.Episode

/** Loads from the library what is shown for [e] on the playing screen. */
internal suspend fun traceEpisodeShown(e: Episode) = Trace.getLib().shown(e.id)
