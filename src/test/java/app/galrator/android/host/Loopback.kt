package app.galrator.android.host

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * The run's host part: the app names fixed https hosts (OpenAI, Groq, Gemini, Notion, Readwise,
 * iTunes); this sends each one to the stand-in that listens for it on loopback. Installed once per
 * JVM, before the app starts; [route] points a host at a port, [wifi] shows the app a home network.
 */
object Loopback {
    // One map for the JVM: a test class with its own Robolectric config runs in its own sandbox,
    // which loads this object anew, while the factory can only be installed once.
    @Suppress("UNCHECKED_CAST")
    private val ports = System.getProperties().computeIfAbsent("galrator.loopback") { java.util.concurrent.ConcurrentHashMap<String, Int>() } as MutableMap<String, Int>

    // Made before the factory is installed, so URLs built on it keep the JDK's own handler.
    private val plain = URL("http://127.0.0.1/")

    init {
        if (System.getProperties().putIfAbsent("galrator.loopback.factory", "") == null) URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "http" && protocol != "https") null
            else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    val port = ports[url.host]
                    val target = if (port != null) "http://127.0.0.1:$port${url.file}"
                    else url.toExternalForm().takeIf { protocol == "http" }
                        ?: throw java.io.IOException("No network here: ${url.host}")
                    return URL(plain, target).openConnection()
                }
            }
        }
    }

    fun route(host: String, port: Int) {
        ports[host] = port
    }

    /** The network a phone at home has: connected Wi-Fi, on the internet, unmetered; the app's network callback hears of it. */
    fun wifi() {
        val cm = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        for (c in intArrayOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_VALIDATED)) shadowOf(caps).addCapability(c)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
