/*
 * Stand-in plumbing shared by the loopback servers in stubs/: a JDK HttpServer on 127.0.0.1 with
 * an ephemeral port, and small helpers to read a request and answer it.
 */
package app.galrator.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

abstract class HttpStub {
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    /** Starts serving; [handle] answers every request. */
    fun start(): HttpStub = apply {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { send(ex, 500, e.toString()) }
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    protected abstract fun handle(ex: HttpExchange)

    protected fun query(ex: HttpExchange): Map<String, String> = form(ex.requestURI.rawQuery ?: "")

    /** The fields of URL-encoded [text], as a query string or a form body carries them. */
    protected fun form(text: String): Map<String, String> =
        text.split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    protected fun body(ex: HttpExchange): ByteArray = ex.requestBody.readBytes()

    protected fun send(ex: HttpExchange, status: Int, text: String, type: String = "application/json") =
        send(ex, status, text.toByteArray(), type)

    protected fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (status == 204 || ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(status, -1)
            return
        }
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.write(bytes)
    }
}
