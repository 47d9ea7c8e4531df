package app.galrator.android.host

import app.galrator.stubs.ChatGPTSignIn
import app.galrator.stubs.FeedHost
import app.galrator.stubs.GeminiApi
import app.galrator.stubs.GroqSpeech
import app.galrator.stubs.ITunesSearch
import app.galrator.stubs.OpenAIApi

/**
 * Starts the stand-ins of stubs/ on loopback, once per JVM, and routes the hosts the app names to
 * them (Loopback). Tests reach each stand-in here to give it data.
 */
object Stubs {
    val feeds: FeedHost by lazy { FeedHost().apply { start() } }
    val itunes: ITunesSearch by lazy { ITunesSearch().apply { start(); Loopback.route("itunes.apple.com", port) } }
    val groq: GroqSpeech by lazy { GroqSpeech().apply { start(); Loopback.route("api.groq.com", port) } }
    val chatgptSignIn: ChatGPTSignIn by lazy { ChatGPTSignIn().apply { start(); Loopback.route("auth.openai.com", port) } }
    val openai: OpenAIApi by lazy { OpenAIApi(chatgptSignIn).apply { start(); Loopback.route("api.openai.com", port) } }
    val gemini: GeminiApi by lazy { GeminiApi().apply { start(); Loopback.route("generativelanguage.googleapis.com", port) } }

    fun start() {
        Loopback
        feeds
        itunes
        groq
        openai
        gemini
    }
}
