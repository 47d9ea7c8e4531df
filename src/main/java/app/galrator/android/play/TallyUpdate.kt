/*
 * Returns a copy of a Settings.Values with both deltas added to its running tallies, leaving every
 * other field unchanged.
 */
package app.galrator.android.play

import app.galrator.android.model.Settings

/**
 * Adds deltas to the lifetime tallies in a Settings: time saved and words muted.
 */
internal class TallyUpdate(private val timeDelta: Double, private val wordsDelta: Int) : (Settings.Values) -> Settings.Values {
    override fun invoke(v: Settings.Values): Settings.Values = v.copy(
        timeSaved = v.timeSaved + timeDelta,
        wordsMuted = v.wordsMuted + wordsDelta,
    )
}
