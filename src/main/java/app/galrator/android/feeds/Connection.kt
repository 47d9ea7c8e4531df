/*
 * Whether the current network is unmetered with internet access, kept up to date by GalratorApp's
 * network callback and read by work that waits for Wi-Fi.
 */
package app.galrator.android.feeds

object Connection {
    @Volatile
    var wifi = false
}
