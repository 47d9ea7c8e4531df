/*
 * Groups many small no-argument actions into one callable. classId selects the action, and the
 * stored values first and second are cast to whatever that action needs, so building an instance
 * with the wrong pair throws on invoke. The actions cover episode picking, stop checks for running
 * work, download sizes, player cuts and seeks, navigation, chapter and settings edits, and
 * building a name-to-index map for JSON decoding. Most branches return Unit. Cases 1 and 2 return
 * a Boolean, case 3 and the last case return a map, case 6 returns whatever hiddenFrom gives, and
 * case 7 returns a Boolean or null.
 */
package app.galrator.android.ui

import android.content.Intent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.tracing.Trace
import androidx.work.WorkManager
import app.galrator.android.Actions
import app.galrator.android.SnipToolDisconnect
import app.galrator.android.GalratorApp
import app.galrator.android.MainActivity
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.edit.EditRunner
import app.galrator.android.edit.SnipExport
import app.galrator.android.model.Episode
import app.galrator.android.model.Library
import app.galrator.android.model.LibraryViews
import app.galrator.android.model.Segment
import app.galrator.android.play.NoticeGate
import app.galrator.android.play.PlayerHub
import app.galrator.android.play.Skip
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames

class PairAction(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Any? {

    override fun invoke(): Any? {
        // Shared empty set, assigned by cases 0 and 8 when nothing ends up picked.
        val set: Set<String> = emptySet()
        val unit = Unit
        when (classId) {
            0 -> {
                val picking = first as Picking
                // Pick mode is entered only when it is off. If picking is already on, this episode
                // is not added and the current picks stay unchanged.
                if (!picking.on) {
                    val id = (second as Episode).id
                    picking.on = true
                    // An episode with a null id starts pick mode with an empty selection.
                    val newPicked = if (id != null) setOf(id) else set
                    picking.picked = newPicked
                    Picking.anyOn = true
                }
                return unit
            }
            1 -> {
                // True when the job is cancelled or the id in second is listed in
                // EditRunner.stopped, so either signal stops the work.
                return if ((first as Job).isCancelled || EditRunner.stopped.contains(second as String)) true else false
            }
            2 -> {
                // True when the scope is no longer active or when the caller's predicate returns
                // true, giving two separate ways to stop.
                return if (!(first as CoroutineScope).isActive || (second as () -> Boolean)()) true else false
            }
            3 -> {
                val downloads = (first as LibraryViews).downloads
                // Keyed by episode id in download order. A null id is a valid key, and a repeated
                // id keeps the size of its last episode.
                val map = LinkedHashMap<String?, Long>()
                for (episode in downloads) {
                    val id = episode.id
                    val library = second as Library
                    val file: File? = library.localFile(episode)
                    // Size in bytes, or 0 when the library has no local file for the episode.
                    map[id] = if (file != null) file.length() else 0L
                }
                return map
            }
            4 -> {
                val id = (second as Skip).id
                (first as PlayerHub).playCut(id)
                return unit
            }
            5 -> {
                val activity = first as MainActivity
                // The intent is started before finish, so the new activity is launched while this
                // one is still running.
                activity.startActivity(second as Intent)
                activity.finish()
                return unit
            }
            6 -> {
                return hiddenFrom((first as LazyListState).layoutInfo, second as Map<*, *>)
            }
            7 -> {
                val scrollState = first as ScrollState
                // Returns one of three results: null while the viewport size is still 0, otherwise
                // whether the state currently holds a non-null value.
                return if (scrollState.viewportSize > 0) (second as State<*>).value != null else null
            }
            8 -> {
                val picking = first as Picking
                val list = second as ArrayList<String>
                // Works as a select-all toggle. With picked {a} and list [a, b], the picks become
                // {a, b}. Calling again with everything already picked clears them. An empty list
                // also clears the picks.
                val newPicked = if (list.isEmpty() || !picking.picked.containsAll(list)) list.toSet() else set
                picking.picked = newPicked
                return unit
            }
            9 -> {
                val ticket = first as NoticeGate.Ticket
                // The notice is cancelled before the callback runs.
                Actions.cancelNotice(ticket.id)
                (second as () -> Any?)()
                return unit
            }
            10 -> {
                val end = (second as Segment).end
                (first as PlayerHub).seek(end)
                return unit
            }
            11 -> {
                (first as PlayerHub).playCut(second as String)
                return unit
            }
            12 -> {
                (first as () -> Any?)()
                val id = (second as Episode).id
                val analysis = GalratorApp.lib.analysis(id)
                if (analysis != null) {
                    val iterator = analysis.disabledChapterStarts.iterator()
                    while (iterator.hasNext()) {
                        // Each disabled chapter is re-enabled by its start value, converted to a
                        // Double.
                        Actions.setChapterEnabled(id, (iterator.next() as Number).toDouble(), true)
                    }
                }
                Feedback.show("All chapters on.")
                return unit
            }
            13 -> {
                val list = first as ArrayList<Episode>
                var firstUnplayed: Episode? = null
                for (candidate in list) {
                    if (!candidate.played) {
                        firstUnplayed = candidate
                        break
                    }
                }
                var episode = firstUnplayed
                if (episode == null) {
                    // Falls back to the first episode when every episode is played. An empty list
                    // makes first() throw NoSuchElementException.
                    episode = list.first()
                }
                val ids = list.map { it.id }
                // Keeps only the ids after the chosen episode. For [A played, B, C], B plays and
                // [C] is passed to the library edit. If ids repeat, indexOf uses the first match.
                val remaining = ids.drop(ids.indexOf(episode.id) + 1)
                GalratorApp.lib.edit(ReplaceUpNext(1, remaining))
                Actions.play(episode, true)
                val playing = Screen.Playing
                (second as Nav).open(playing)
                return unit
            }
            14 -> {
                saveGroqKey(first as Nav, second as MutableState<String>)
                return unit
            }
            15 -> {
                val tool = Screen.SnipTool((second as SnipExport.Tool).id)
                (first as Nav).open(tool)
                return unit
            }
            16 -> {
                putKeyboardAway(first as SoftwareKeyboardController, second as FocusManager)
                return unit
            }
            17 -> {
                val tool = first as SnipExport.Tool
                // Settings are updated first. Then the MutableState in second is set to null, and
                // the message names the tool's label.
                GalratorApp.settings.update(SnipToolDisconnect(tool, 1))
                (second as MutableState<Any?>).value = null
                Feedback.show(tool.label + " disconnected.")
                return unit
            }
            else -> {
                // Maps each element's alternative names (and lowercased names for case-insensitive enums) to its index.
                val map = LinkedHashMap<String, Int>()
                val json = second as Json
                val configuration = json.configuration
                val descriptor = first as SerialDescriptor
                val caseInsensitive: Boolean
                // Names are lowercased only when the Json configuration decodes enums
                // case-insensitively and the descriptor is an enum.
                if (configuration.decodeEnumsCaseInsensitive && descriptor.kind == SerialKind.ENUM) {
                    caseInsensitive = true
                } else {
                    caseInsensitive = false
                }
                val elementsCount = descriptor.elementsCount
                for (index in 0 until elementsCount) {
                    val elementAnnotations = descriptor.getElementAnnotations(index)
                    val namesAnnotations = ArrayList<JsonNames>()
                    for (annotation in elementAnnotations) {
                        if (annotation is JsonNames) {
                            namesAnnotations.add(annotation)
                        }
                    }
                    // singleOrNull skips aliases entirely when an element has no JsonNames
                    // annotation or more than one.
                    val jsonNames = namesAnnotations.singleOrNull()
                    if (jsonNames != null) {
                        val iterator = jsonNames.names.iterator()
                        while (iterator.hasNext()) {
                            var alias = iterator.next()
                            if (caseInsensitive) {
                                alias = alias.lowercase(Locale.ROOT)
                            }
                            map[alias] = index
                        }
                    }
                    var name: String? = null
                    if (caseInsensitive) {
                        // For example, in a case-insensitive enum whose element Daily has the
                        // alias Day, both day and daily map to index 0.
                        name = descriptor.getElementName(index).lowercase(Locale.ROOT)
                    } else if (descriptor.kind == StructureKind.CLASS) {
                        // A class's element also maps under the name the Json naming strategy
                        // gives it, for example snake_case.
                        name = configuration.namingStrategy?.serialNameForJson(descriptor, index, descriptor.getElementName(index))
                    }
                    // Without case-insensitivity or a naming strategy, the plain element name is
                    // never added, so only aliases end up in the map.
                    if (name != null) {
                        map[name] = index
                    }
                }
                // An empty result is returned as emptyMap instead of the empty LinkedHashMap.
                return if (map.isEmpty()) emptyMap<String, Int>() else map
            }
        }
    }
}

/** Hides the keyboard and lets go of the focused field. */
internal fun putKeyboardAway(keyboard: SoftwareKeyboardController, focus: FocusManager) {
    keyboard.hide()
    focus.clearFocus()
}
