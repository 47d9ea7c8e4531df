/*
 * asTime: a number of seconds taken as a time only when it is one (finite and not negative), so
 * parsers and the Mac link can fall back on anything else.
 */
package app.galrator.android.feeds

/** This value when it is a usable time in seconds, else null; NaN, infinities and negatives give null. */
fun Double.asTime(): Double? = takeIf { it.isFinite() && it >= 0 }
