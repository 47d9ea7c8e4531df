/*
 * Adds one parsed feed item to the library, then either opens it or queues an edit, reporting each
 * failure through Feedback.
 */
package app.galrator.android

import app.galrator.android.edit.WorkService
import app.galrator.android.feeds.ParsedFeed
import app.galrator.android.feeds.ParsedItem
import app.galrator.android.model.Problems
import app.galrator.android.ui.Feedback
import kotlinx.coroutines.Deferred

/**
 * Adds one item of a loaded feed to the library. Without [get] the new episode is opened;
 * with it, an edit is requested and the user is told what is being done.
 */
internal suspend fun takeOne(read: Deferred<Result<ParsedFeed>>, get: Boolean, open: (Screen.Episode) -> Unit, feedUrl: String, item: ParsedItem) {
	// A failed feed load stops here, before the library is touched.
	val feed = read.await().getOrNull() ?: run {
		Feedback.show("Couldn't load the feed."); return
	}
	// Exceptions from addOne are logged and turned into null, so every failure here shares the
	// message below.
	val episode =
		runCatching { GalratorApp.lib.addOne(feedUrl, feed, item) }
			.onFailure { Problems.note("One episode", it) }
			.getOrNull()
	if (episode == null) {
		Feedback.show("Couldn't get that episode."); return
	}
	if (!get) {
		open(Screen.Episode(episode.id)); return
	}
	Actions.requestEdit(episode, quiet = true)
	// The message follows the episode's current mode, and any unrecognised mode gets the generic
	// editing text.
	Feedback.show(
		when (WorkService.modeNow(episode)) {
			"transcript", "asIs" -> "Downloading it for My Feed."
			"chapters" -> "Adding chapters for My Feed."
			else -> "Editing it for My Feed."
		},
		)
}
