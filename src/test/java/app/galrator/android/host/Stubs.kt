package app.galrator.android.host

/**
 * Starts the stand-ins of stubs/ on loopback, once per JVM, and routes the hosts the app names to
 * them (Loopback).
 */
object Stubs {
    fun start() {
        Loopback
    }
}
