package app.galrator.android.host

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * The run's host part: the app names fixed https hosts (OpenAI, Groq, Gemini, Notion, Readwise,
 * iTunes); this sends each one to the stand-in that listens for it on loopback. Installed once per
 * JVM, before the app starts; [route] points a host at a port.
 */
object Loopback {
    private val ports = java.util.concurrent.ConcurrentHashMap<String, Int>()

    // Made before the factory is installed, so URLs built on it keep the JDK's own handler.
    private val plain = URL("http://127.0.0.1/")

    init {
        URL.setURLStreamHandlerFactory { protocol ->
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
}
