/*
 * The setup code a phone camera reads from a QR code, "demostudio-keys:v1?groq=...&gemini=...":
 * QrCodeHandler parses the text into Keys, which it checks before saving them in settings.
 */
package app.galrator.android.model

object SetupQr {
    /** The API keys a setup code carries; a key the code leaves out is null. */
    data class Keys(val groq: String?, val gemini: String?)
}
