package app.galrator.android.host

import app.galrator.stubs.ChatGPTSignIn
import app.galrator.stubs.FeedHost
import app.galrator.stubs.GeminiApi
import app.galrator.stubs.GroqSpeech
import app.galrator.stubs.ITunesSearch
import app.galrator.stubs.NotionApi
import app.galrator.stubs.OpenAIApi
import app.galrator.stubs.ReadwiseApi

/**
 * Starts the stand-ins of stubs/ on loopback, once per JVM, and routes the hosts the app names to
 * them (Loopback), on the Wi-Fi the host shows the app. Tests reach each stand-in here to give it data.
 */
object Stubs {
    private val routes = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private fun route(host: String, port: Int) { routes[host] = port; Loopback.route(host, port) }

    val feeds: FeedHost by lazy { FeedHost().apply { start() } }
    val itunes: ITunesSearch by lazy { ITunesSearch().apply { start(); route("itunes.apple.com", port) } }
    val groq: GroqSpeech by lazy { GroqSpeech().apply { start(); route("api.groq.com", port) } }
    val chatgptSignIn: ChatGPTSignIn by lazy { ChatGPTSignIn().apply { start(); route("auth.openai.com", port) } }
    val openai: OpenAIApi by lazy { OpenAIApi(chatgptSignIn).apply { start(); route("api.openai.com", port) } }
    val gemini: GeminiApi by lazy { GeminiApi().apply { start(); route("generativelanguage.googleapis.com", port) } }
    val notion: NotionApi by lazy { NotionApi().apply { start(); route("api.notion.com", port) } }
    val readwise: ReadwiseApi by lazy { ReadwiseApi().apply { start(); route("readwise.io", port) } }

    fun start() {
        Loopback
        feeds
        itunes
        groq
        openai
        gemini
        // Again for each test: another sandbox's stand-ins may have taken the hosts meanwhile.
        for ((host, port) in routes) Loopback.route(host, port)
        Loopback.wifi()
    }
}
