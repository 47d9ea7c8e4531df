package app.galrator.android.host

import app.galrator.stubs.FeedHost
import app.galrator.stubs.ITunesSearch

/**
 * Starts the stand-ins of stubs/ on loopback, once per JVM, and routes the hosts the app names to
 * them (Loopback). Tests reach each stand-in here to give it data.
 */
object Stubs {
    val feeds: FeedHost by lazy { FeedHost().apply { start() } }
    val itunes: ITunesSearch by lazy { ITunesSearch().apply { start(); Loopback.route("itunes.apple.com", port) } }

    fun start() {
        Loopback
        feeds
        itunes
        // Again for each test: another sandbox's stand-ins may have taken the host meanwhile.
        Loopback.route("itunes.apple.com", itunes.port)
    }
}
