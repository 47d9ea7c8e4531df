/*
 * Wraps file launchers as click handlers: opening passes no input, and saving proposes a fixed
 * file name.
 */
package app.galrator.android.ui

import androidx.activity.compose.ManagedActivityResultLauncher

fun openOpml(fileOpml: ManagedActivityResultLauncher<String?, *>): () -> Unit = { fileOpml.launch(null) }

fun saveOpml(fileShow: ManagedActivityResultLauncher<String, *>): () -> Unit = { fileShow.launch("CompactCast shows.opml") }
