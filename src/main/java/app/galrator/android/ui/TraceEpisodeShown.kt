package app.galrator.android.ui

import app.galrator.android.GalratorApp
import app.galrator.android.model.Episode

/** Loads from the library what is shown for [e] on the playing screen. */
internal suspend fun traceEpisodeShown(e: Episode) = GalratorApp.lib.shown(e.id)
