package app.galrator.android.ui

import app.galrator.android.GalratorApp

/** Drops what was learned about the show's ads, then confirms. */
internal fun forgetAction(podcastId: String): () -> Unit = {
    GalratorApp.lib.updateRules(podcastId) { it.copy(lessons = emptyList()) }
    Feedback.show("Forgotten.")
}

/** Stores [sort] as the device's feed sort. */
internal fun feedSortAction(sort: String): () -> Unit = {
    GalratorApp.settings.update { it.copy(feedSort = sort) }
}

/** Stores [mode] as the device's default skip mode. */
internal fun defaultModeAction(mode: String): () -> Unit = {
    GalratorApp.settings.update { it.copy(newShowMode = mode) }
}
