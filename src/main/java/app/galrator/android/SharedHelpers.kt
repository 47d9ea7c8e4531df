/*
 * Combines a base class for kotlinx.serialization decoders with a companion of static helpers. The
 * decoder half routes typed reads through decodeValue and element reads to the plain reads, so a
 * subclass only supplies values. The main companion path prepares audio for cloud transcription:
 * mp3Frames scans MP3 frames, sliceMp3 and closeSlice cut files into size- and time-limited
 * pieces, push and flushPcm turn float samples into level readings and encoded 16 kHz chunks, and
 * transcribe uploads a piece to Groq with retries, rate-limit waits and a fallback to inHalves.
 * Other helpers cover logging, packed text ranges, right clicks, hex output, redirecting
 * POSTs, fonts, grid sampling and formatting.
 */
package app.galrator.android

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.StrictMode
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.ResourceFont
import androidx.compose.ui.unit.dp
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.StatsDataSource
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import app.galrator.android.GalratorApp
import app.galrator.android.edit.AudioPassSortComparator
import app.galrator.android.edit.CloudTranscribe
import app.galrator.android.feeds.StoppedException
import app.galrator.android.model.Episode
import app.galrator.android.model.Line
import app.galrator.android.model.Profanity
import app.galrator.android.model.Span
import app.galrator.android.model.TimedWord
import app.galrator.android.play.PlayerHub
import app.galrator.android.ui.followPositionLoop
import com.google.common.io.ByteStreams
import com.google.zxing.NotFoundException
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.PerspectiveTransform
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.ClassReference
import kotlin.jvm.internal.Ref
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A subclass supplies decodeValue for booleans, chars, doubles, floats and strings, and implements
 * the byte, int, long and short reads itself. Every element read ignores its descriptor and index
 * and simply reads the next value. createIntent, parseResult and getSynchronousResult have no body
 * here, so subclasses must provide them.
 */
abstract class SharedHelpers : Decoder, CompositeDecoder {
    /**
     * Structures get no separate decoder: the same object keeps reading, so nested classes and
     * lists come through as one flat stream of values.
     */
    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder {
        return this
    }

    /**
     * Each typed read casts whatever decodeValue returns. A value of another type fails with
     * ClassCastException, and without an override decodeValue throws a SerializationException.
     */
    override fun decodeBoolean(): Boolean {
        return decodeValue() as Boolean
    }

    override fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean {
        return decodeBoolean()
    }

    override fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte {
        return decodeByte()
    }

    override fun decodeChar(): Char {
        return decodeValue() as Char
    }

    override fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char {
        return decodeChar()
    }

    override fun decodeDouble(): Double {
        return decodeValue() as Double
    }

    override fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double {
        return decodeDouble()
    }

    override fun decodeFloat(): Float {
        return decodeValue() as Float
    }

    override fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float {
        return decodeFloat()
    }

    override fun decodeInline(descriptor: SerialDescriptor): Decoder {
        return this
    }

    /**
     * The element's own descriptor is looked up first, even though decodeInline here returns this
     * for any descriptor.
     */
    override fun decodeInlineElement(descriptor: SerialDescriptor, index: Int): Decoder {
        return decodeInline(descriptor.getElementDescriptor(index))
    }

    override fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int {
        return decodeInt()
    }

    override fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long {
        return decodeLong()
    }

    /**
     * Always reports a value as present, so nothing in this class ever reads a null marker.
     */
    @ExperimentalSerializationApi
    override fun decodeNotNullMark(): Boolean {
        return true
    }

    /**
     * Nullable deserializers run directly. For non-null ones, the null branch is reached only if a
     * subclass makes decodeNotNullMark return false. previousValue is never used to merge.
     */
    @ExperimentalSerializationApi
    override fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T?>,
        previousValue: T?,
    ): T? {
        return if (deserializer.descriptor.isNullable || decodeNotNullMark()) {
            decodeSerializableValue(deserializer)
        } else {
            null
        }
    }

    override fun <T> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T>,
        previousValue: T?,
    ): T {
        return decodeSerializableValue(deserializer)
    }

    /**
     * The deserializer drives the reading by calling back into this object's decode methods.
     */
    override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T {
        return deserializer.deserialize(this)
    }

    override fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short {
        return decodeShort()
    }

    override fun decodeString(): String {
        return decodeValue() as String
    }

    override fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String {
        return decodeString()
    }

    /**
     * This default suits subclasses that only read the explicitly typed primitives: any read
     * routed here fails, and the message carries the runtime class name.
     */
    open fun decodeValue(): Any {
        throw SerializationException(this::class.toString() + " can't retrieve untyped values")
    }

    /**
     * There is nothing to close, since beginStructure returned this same object.
     */
    override fun endStructure(descriptor: SerialDescriptor) {
    }

    abstract fun createIntent(context: Context, input: Serializable): Intent

    abstract fun parseResult(intent: Intent, resultCode: Int): Any?

    abstract fun getSynchronousResult(context: Context, input: Serializable): Any?

    abstract override fun decodeByte(): Byte

    abstract override fun decodeInt(): Int

    abstract override fun decodeLong(): Long

    abstract override fun decodeShort(): Short

    public companion object {
        /**
         * Cache for getClose. It is null until the first call builds the vector, and later calls
         * return the stored one.
         */
        @JvmField
        var _close: ImageVector? = null

        /**
         * Threshold compared with Android log priorities: any call at or above it is written
         * whatever the per-tag settings. With 3 (DEBUG), d, w and e all log. Raising it leaves the
         * lower levels to Log.isLoggable.
         */
        @JvmField
        var sMinLogLevel = 3

        /**
         * Overwrites file with the whole stream in 1 KiB reads. It returns true at end of stream,
         * or logs and returns false on an IOException. StrictMode disk writes are allowed
         * meanwhile, and the previous thread policy is restored in finally even on failure. The
         * output is always closed here; the input is left for the caller to close. A null stream
         * throws NullPointerException past the catch, though finally still runs.
         */
        @JvmStatic
        fun copyToFile(file: File?, inputStream: InputStream?): Boolean {
            var out: FileOutputStream? = null
            val threadPolicy = StrictMode.allowThreadDiskWrites()
            try {
                out = FileOutputStream(file, false)
                val buffer = ByteArray(1024)
                while (true) {
                    val readLen = inputStream!!.read(buffer)
                    if (readLen == -1) {
                        return true
                    }
                    out.write(buffer, 0, readLen)
                }
            } catch (e: IOException) {
                Log.e(
                    "TypefaceCompatUtil",
                    "Error copying resource contents to temp file: " + e.message
                )
                return false
            } finally {
                closeQuietly(out)
                StrictMode.setThreadPolicy(threadPolicy)
            }
        }

        /**
         * Opens the raw resource with the given id and copies it. The resource stream is closed in
         * finally whether the copy succeeds, fails or throws.
         */
        @JvmStatic
        fun copyToFile(file: File?, res: Resources?, id: Int): Boolean {
            var inputStream: InputStream? = null
            try {
                inputStream = res!!.openRawResource(id)
                return copyToFile(file, inputStream)
            } finally {
                closeQuietly(inputStream)
            }
        }

        @JvmStatic
        fun e(tag: String, msg: String) {
            if (isLogLevelEnabled(6, tag)) {
                Log.e(tag, msg)
            }
        }

        @JvmStatic
        fun e(tag: String, msg: String?, tr: Throwable?) {
            if (isLogLevelEnabled(6, tag)) {
                Log.e(tag, msg, tr)
            }
        }

        @JvmStatic
        fun w(tag: String, msg: String) {
            if (isLogLevelEnabled(5, tag)) {
                Log.w(tag, msg)
            }
        }

        @JvmStatic
        fun w(tag: String, msg: String?, tr: Throwable?) {
            if (isLogLevelEnabled(5, tag)) {
                Log.w(tag, msg, tr)
            }
        }

        @JvmStatic
        fun d(tag: String, msg: String) {
            if (isLogLevelEnabled(3, tag)) {
                Log.d(tag, msg)
            }
        }

        /**
         * Returns true when level is at or above sMinLogLevel, and otherwise defers to the
         * platform's per-tag check. Example: with sMinLogLevel 4, a w call (5) logs, while a d
         * call (3) logs only if the tag is loggable at DEBUG.
         */
        @JvmStatic
        fun isLogLevelEnabled(level: Int, tag: String): Boolean {
            return sMinLogLevel <= level || Log.isLoggable(tag, level)
        }

        /**
         * Both overloads convert the value to Float and put 1 shl 32 in the high word through
         * pack. Example: getSp(16) gives 0x1_4180_0000, since 16f has the bit pattern 0x41800000.
         */
        @JvmStatic
        fun getSp(value: Double): Long {
            return pack(4294967296L, value.toFloat())
        }

        @JvmStatic
        fun getSp(value: Int): Long {
            return pack(4294967296L, value.toFloat())
        }

        /**
         * Keeps the float's raw 32 bits in the low word and ORs in unitType. unitType must
         * therefore have its low 32 bits clear, or it would mix into the value.
         */
        @JvmStatic
        fun pack(unitType: Long, value: Float): Long {
            return unitType or (value.toBits().toLong() and 0xffffffffL)
        }

        /**
         * True when bits 32 to 39 are all zero. Any value packed with 1 shl 32 in the high word,
         * such as getSp's results, is therefore specified whatever its float.
         */
        @JvmStatic
        fun isUnspecified(packed: Long): Boolean {
            return (packed and 0xff00000000L) == 0L
        }

        /**
         * Packs start into the high 32 bits and end into the low 32. Both must be non-negative,
         * but start may exceed end. Example: TextRange(3, 7) is 0x0000_0003_0000_0007.
         */
        @JvmStatic
        fun TextRange(start: Int, end: Int): Long {
            require(start >= 0) { "start cannot be negative. [start: $start, end: $end]" }
            require(end >= 0) { "end cannot be negative. [start: $start, end: $end]" }
            return (end.toLong() and 0xffffffffL) or (start.toLong() shl 32)
        }

        /**
         * Unpacks the range, clamps each end into 0..maximumValue and repacks only if something
         * changed, so an in-range value comes back as the same Long. Example: start 2 and end 10
         * with maximumValue 5 give TextRange(2, 5). A negative maximumValue makes coerceIn throw.
         */
        @JvmStatic
        fun coerceIn(maximumValue: Int, range: Long): Long {
            val start = (range shr 32).toInt()
            val newStart = start.coerceIn(0, maximumValue)
            val end = (range and 0xffffffffL).toInt()
            val newEnd = end.coerceIn(0, maximumValue)
            if (newStart == start && newEnd == end) {
                return range
            }
            return TextRange(newStart, newEnd)
        }

        /**
         * Suspends until an event arrives in the Main pass with the secondary button down and
         * every change newly pressed and unconsumed. It then returns that event's first change.
         * All other events, including moves and releases, are skipped, so the loop keeps waiting
         * until such a press comes or the coroutine is cancelled.
         */
        @JvmStatic
        suspend fun AwaitPointerEventScope.awaitFirstRightClickDown(): PointerInputChange {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                if (event.buttons.isSecondaryPressed &&
                    event.changes.all { !it.isConsumed && !it.previousPressed && it.pressed }
                ) {
                    return event.changes[0]
                }
            }
        }

        /**
         * Throws IllegalArgumentException when the character at index is not a hyphen. index must
         * lie inside the string, or the lookup throws first.
         */
        @JvmStatic
        fun checkHyphenAt(index: Int, uuidString: String) {
            require(uuidString[index] == '-') {
                "Expected '-' (hyphen) at index 8, but was " + uuidString[index]
            }
        }

        /**
         * The fixed pool gets one thread fewer than the processor count, held between 2 and 4.
         * Examples: 1 or 2 cores give 2 threads, 4 cores give 3, and 8 cores give 4.
         */
        @JvmStatic
        fun createDefaultExecutor(isTaskExecutor: Boolean): ExecutorService {
            val factory = ThreadFactory { Thread(it) }
            return Executors.newFixedThreadPool(
                max(2, min(Runtime.getRuntime().availableProcessors() - 1, 4)),
                factory
            )
        }

        // The two lowercase hex digits of each byte value, high digit in the upper 8 bits.
        private val BYTE_TO_LOWER_CASE_HEX_DIGITS = IntArray(256) { ("0123456789abcdef"[it shr 4].code shl 8) or "0123456789abcdef"[it and 15].code }

        /**
         * Writes the low count bytes of value as 2 * count lowercase hex characters ending at
         * dstOffset + 2 * count. It fills from the right, so the most significant byte lands
         * first, and higher bytes of value are ignored. Example: value 0xABCD with count 2 and
         * dstOffset 0 writes a, b, c, d into dst[0..3].
         */
        @JvmStatic
        fun formatBytesInto(value: Long, dst: ByteArray, dstOffset: Int, count: Int) {
            var remaining = value
            var dstIndex = dstOffset + count * 2
            for (i in 0 until count) {
                // Each entry holds the two hex digits of a byte, high digit in the upper 8 bits.
                val byteDigits = BYTE_TO_LOWER_CASE_HEX_DIGITS[(remaining and 0xffL).toInt()]
                // The low digit goes into the right-hand slot before the index steps back two to
                // place the high digit.
                dst[dstIndex - 1] = byteDigits.toByte()
                dstIndex -= 2
                dst[dstIndex] = (byteDigits shr 8).toByte()
                remaining = remaining shr 8
            }
        }

        /**
         * Sends a GET to Groq's model list with the key as a bearer token and 20 s connect and
         * read timeouts. Any status outside 200..299 throws an IOException carrying the code, and
         * network failures also surface as IOException. The connection is disconnected in finally
         * in every case.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun checkKey(key: String) {
            val connection = URL("https://api.groq.com/openai/v1/models").openConnection() as HttpURLConnection
            connection.connectTimeout = 20000
            connection.readTimeout = 20000
            connection.setRequestProperty("Authorization", "Bearer $key")
            try {
                val responseCode = connection.responseCode
                if (responseCode !in 200 until 300) {
                    throw IOException("Groq answered $responseCode.")
                }
            } finally {
                connection.disconnect()
            }
        }

        /**
         * A null closeable is ignored and an IOException from close is swallowed; any other
         * exception still propagates.
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        /**
         * Counts elements per key in first-seen key order, which the LinkedHashMap keeps. Each key
         * holds a mutable IntRef that is bumped in place, and a second pass swaps every box for
         * its Int, so the same map is returned holding plain counts. Example: keys a, b, a give
         * {a=2, b=1}; an empty source gives an empty map.
         */
        @JvmStatic
        fun <T> eachCount(grouping: Grouping<T, String>): Map<String, Int> {
            val map = LinkedHashMap<String, Any?>()
            val iterator = grouping.sourceIterator()
            while (iterator.hasNext()) {
                val key = grouping.keyOf(iterator.next())
                var counter = map[key]
                // A null lookup starts a new counter only when the key is absent, which is the
                // only way null appears, since the map stores only IntRef values.
                if (counter == null && !map.containsKey(key)) {
                    counter = Ref.IntRef()
                }
                counter as Ref.IntRef
                counter.element++
                map[key] = counter
            }
            for (entry in map.entries) {
                entry.setValue((entry.value as Ref.IntRef).element)
            }
            @Suppress("UNCHECKED_CAST")
            return map as MutableMap<String, Int>
        }

        /**
         * POSTs httpBody with requestHeaders, allows gzip, and returns the whole response body. A
         * 307 or 308 answer is replayed against its Location, and buildUpon keeps the method, body
         * and headers. Any failure, including a non-redirect status, is wrapped in
         * MediaDrmCallbackException.
         */
        @JvmStatic
        @Throws(MediaDrmCallbackException::class)
        fun executePost(
            dataSource: DataSource,
            url: String,
            httpBody: ByteArray?,
            requestHeaders: Map<String, String>,
        ): ByteArray {
            val statsDataSource = StatsDataSource(dataSource)
            var dataSpec = DataSpec.Builder()
                .setUri(url)
                .setHttpRequestHeaders(requestHeaders)
                .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                .setHttpBody(httpBody)
                .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                .build()
            var manualRedirectCount = 0
            try {
                while (true) {
                    // A fresh stream is opened for each round, and the finally block closes it
                    // before any retry, ignoring close errors.
                    val inputStream = DataSourceInputStream(statsDataSource, dataSpec)
                    try {
                        return ByteStreams.toByteArray(inputStream)
                    } catch (e: HttpDataSource.InvalidResponseCodeException) {
                        var redirectUrl: String? = null
                        // Temporary and permanent redirects are followed by hand, at most five times.
                        if ((e.responseCode == 307 || e.responseCode == 308) && manualRedirectCount < 5) {
                            // Only the first Location value is used. A redirect without one is
                            // rethrown, and the outer catch wraps it.
                            val locations = e.headerFields?.get("Location")
                            if (locations != null && locations.isNotEmpty()) {
                                redirectUrl = locations[0]
                            }
                        }
                        if (redirectUrl == null) {
                            throw e
                        }
                        manualRedirectCount++
                        dataSpec = dataSpec.buildUpon().setUri(redirectUrl).build()
                    } finally {
                        try {
                            inputStream.close()
                        } catch (e: IOException) {
                        }
                    }
                }
            } catch (e: Exception) {
                throw MediaDrmCallbackException(
                    dataSpec,
                    statsDataSource.lastOpenedUri!!,
                    statsDataSource.responseHeaders,
                    statsDataSource.bytesRead,
                    e
                )
            }
        }

        /**
         * Returns a position snapped to marks, which a launched effect keeps up to date. The state
         * is recreated only when marks change, seeded with the mark at or before position plus
         * 0.4. The effect restarts whenever playing, position, speed, marks or the resumed value
         * change. Reading doubleValue during composition makes the caller recompose when the
         * effect writes a new value. Example: marks [0, 5, 10] at position 4.7 seed 5.0.
         */
        @Composable
        @JvmStatic
        fun followPosition(ui: PlayerHub.Ui, marks: List<Double>): Double {
            val player = GalratorApp.player
            val position = ui.position
            val state = remember(marks) { mutableDoubleStateOf(snapped(marks, 0.4 + position)) }
            val resumed = GalratorApp.resumed.collectAsState()
            @Suppress("UNCHECKED_CAST")
            val effect = remember(player, state, marks, ui, resumed) {
                val loop: suspend CoroutineScope.() -> Unit = { followPositionLoop(player, ui, marks, state, resumed) }
                loop
            } as suspend CoroutineScope.() -> Unit
            LaunchedEffect(ui.playing, position, ui.speed, marks, resumed.value, block = effect)
            return state.doubleValue
        }

        // The last mark at or before the position, or -1 when there is none.
        @JvmStatic
        fun snapped(marks: List<Double>, position: Double): Double {
            // marks must be sorted ascending. A miss returns -(insertion point) - 1, and -index -
            // 2 turns that into insertion point - 1, the last smaller mark. Example: marks [1, 3,
            // 5] with position 4 give -3, then 1, so 3.0; position 0.5 gives -1, then -1, so -1.0.
            // An empty list also gives -1.0.
            var index = marks.binarySearch(position)
            if (index < 0) {
                index = -index - 2
            }
            return if (index >= 0) marks[index] else -1.0
        }

        /**
         * Builds the 24 by 24 filled close glyph on the first call and stores it in _close; later
         * calls return the cached vector.
         */
        @JvmStatic
        fun getClose(): ImageVector {
            return _close ?: ImageVector.Builder(
                name = "Filled.Close",
                defaultWidth = 24.dp,
                defaultHeight = 24.dp,
                viewportWidth = 24f,
                viewportHeight = 24f
            ).apply {
                path(
                    fill = SolidColor(Color.Black),
                    fillAlpha = 1.0f,
                    stroke = null,
                    strokeAlpha = 1.0f,
                    strokeLineWidth = 0.0f,
                    strokeLineCap = StrokeCap.Butt,
                    strokeLineJoin = StrokeJoin.Bevel,
                    strokeLineMiter = 1.0f,
                    pathFillType = PathFillType.NonZero
                ) {
                    // One closed outline of twelve points traces both crossing diagonal bars. It
                    // spans 5 to 19 on each axis and meets at the center (12, 12).
                    moveTo(19f, 6.41f)
                    lineTo(17.59f, 5f)
                    lineTo(12f, 10.59f)
                    lineTo(6.41f, 5f)
                    lineTo(5f, 6.41f)
                    lineTo(10.59f, 12f)
                    lineTo(5f, 17.59f)
                    lineTo(6.41f, 19f)
                    lineTo(12f, 13.41f)
                    lineTo(17.59f, 19f)
                    lineTo(19f, 17.59f)
                    lineTo(13.41f, 12f)
                    close()
                }
            }.build().also { _close = it }
        }

        @JvmStatic
        fun getJavaClass(reference: ClassReference): Class<*> {
            return reference.jClass
        }

        /**
         * Maps a primitive class to its boxed wrapper, for example Int::class to
         * java.lang.Integer. Non-primitive classes and any unlisted primitive name come back
         * unchanged. The cast throws if kc is not class-based.
         */
        @JvmStatic
        fun getJavaObjectType(kc: KClass<*>): Class<*> {
            val jClass = (kc as ClassBasedDeclarationContainer).jClass
            if (!jClass.isPrimitive) {
                return jClass
            }
            return when (jClass.name) {
                "double" -> java.lang.Double::class.java
                "int" -> java.lang.Integer::class.java
                "byte" -> java.lang.Byte::class.java
                "char" -> java.lang.Character::class.java
                "long" -> java.lang.Long::class.java
                "void" -> java.lang.Void::class.java
                "boolean" -> java.lang.Boolean::class.java
                "float" -> java.lang.Float::class.java
                "short" -> java.lang.Short::class.java
                else -> jClass
            }
        }

        /**
         * Creates a new empty file in the cache dir, named from a prefix of process id and thread
         * id plus a counter from 0 to 99. createNewFile succeeds only when the name is free, so
         * the first unused counter wins; an IOException on one name moves on to the next. Returns
         * null when there is no cache dir or all 100 names are taken.
         */
        @JvmStatic
        fun getTempFile(context: Context): File? {
            val cacheDir: File = context.getCacheDir() ?: return null
            val prefix: String =
                    ".font" + Process.myPid() + "-" + Process.myTid() + "-"
            for (i in 0 until 100) {
                val file = File(cacheDir, prefix + i)
                try {
                    if (file.createNewFile()) {
                        return file
                    }
                } catch (e: IOException) {
                }
            }
            return null
        }

        /**
         * True only on SDK 34, for a NoSuchMethodError whose message names that platform
         * exception's constructor. Any other throwable, including null, gives false.
         */
        @JvmStatic
        fun isFailureToConstructNotProvisionedException(e: Throwable?): Boolean {
            return Util.SDK_INT == 34 && e is NoSuchMethodError && e.message != null &&
                e.message!!.contains("Landroid/media/NotProvisionedException;.<init>(")
        }

        /**
         * The same test as the one before it, applied to the resource-busy exception's
         * constructor.
         */
        @JvmStatic
        fun isFailureToConstructResourceBusyException(e: Throwable?): Boolean {
            return Util.SDK_INT == 34 && e is NoSuchMethodError && e.message != null &&
                e.message!!.contains("Landroid/media/ResourceBusyException;.<init>(")
        }

        /**
         * An episode counts as kept only if it is downloaded, its state is done and it has not
         * been played.
         */
        @JvmStatic
        fun keptAfterUnfollow(e: Episode): Boolean {
            return e.isDownloaded && e.state.isDone && !e.played
        }

        /**
         * First replaces each argument in the caller's array with its string form, so the array is
         * changed in place. Each %s is then filled in order, and leftover placeholders stay as
         * literal text. Examples: a %s b %s with [1] gives a 1 b %s; x %s with [1, 2, 3] gives x 1
         * [2, 3].
         */
        @JvmStatic
        fun lenientFormat(args: Array<Any?>, template: String): String {
            for (i in args.indices) {
                val arg = args[i]
                args[i] = if (arg == null) {
                    "null"
                } else {
                    // A toString that throws is replaced by a marker naming the class, identity
                    // hash and exception type. The failure is logged at WARNING instead of
                    // propagating.
                    try {
                        arg.toString()
                    } catch (e: Exception) {
                        val objectToString = arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                        Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for $objectToString", e)
                        "<" + objectToString + " threw " + e.javaClass.name + ">"
                    }
                }
            }
            // The capacity guesses 16 characters per argument on top of the template, and the
            // builder grows if more are needed.
            val builder = StringBuilder(template.length + 16 * args.size)
            var templateStart = 0
            var i = 0
            while (i < args.size) {
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                builder.append(template, templateStart, placeholderStart)
                builder.append(args[i])
                templateStart = placeholderStart + 2
                i++
            }
            builder.append(template, templateStart, template.length)
            // Arguments without a placeholder are listed in square brackets.
            if (i < args.size) {
                builder.append(" [")
                builder.append(args[i])
                for (j in i + 1 until args.size) {
                    builder.append(", ")
                    builder.append(args[j])
                }
                builder.append(']')
            }
            return builder.toString()
        }

        /**
         * Maps the whole content at uri read-only and returns the buffer. It returns null when the
         * resolver gives no descriptor or an IOException occurs. The mapping stays usable after
         * use closes the stream and descriptor, since a Java mapping does not depend on its
         * channel staying open.
         */
        @JvmStatic
        fun mmap(context: Context, uri: Uri): MappedByteBuffer? {
            val contentResolver = context.contentResolver
            try {
                contentResolver.openFileDescriptor(uri, "r", null).use { descriptor ->
                    if (descriptor == null) {
                        return null
                    }
                    FileInputStream(descriptor.fileDescriptor).use { stream ->
                        val channel = stream.channel
                        val size = channel.size()
                        return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                    }
                }
            } catch (e: IOException) {
                return null
            }
        }

        /**
         * Scales the color's alpha only for a real alpha below 1; NaN or values of 1 and above
         * return the color unchanged. Example: alpha 0.5 on a color with alpha 0.8 gives alpha
         * 0.4.
         */
        @JvmStatic
        fun modulate(color: Color, alpha: Float): Color {
            return if (!alpha.isNaN() && alpha < 1.0f) color.copy(alpha = color.alpha * alpha) else color
        }

        /**
         * Walks an MP3 buffer and returns each audio frame's offset, length and duration in
         * seconds. After any leading ID3v2 tags, it reads frame headers back to back and skips
         * bytes that fail the header test one at a time. A valid header with an unusable length,
         * or too many skipped bytes, ends the scan: within the final 64 KiB the frames found so
         * far are kept, but earlier the result is an empty list.
         */
        @JvmStatic
        fun mp3Frames(buffer: MappedByteBuffer): List<CloudTranscribe.Frame> {
            val limit = buffer.limit()
            var pos = 0
            // Skip ID3v2 tags ("ID3", syncsafe size, optional 10-byte footer).
            while (pos + 10 <= limit &&
                (buffer.get(pos).toInt() and 0xff) == 73 &&
                (buffer.get(pos + 1).toInt() and 0xff) == 68 &&
                (buffer.get(pos + 2).toInt() and 0xff) == 51
            ) {
                // The four size bytes are joined seven bits apart, by shifts of 21, 14, 7 and 0,
                // and 10 more bytes cover the tag header itself. Example: size bytes 0, 0, 2, 1
                // give 2 * 128 + 1 + 10 = 267 bytes to skip.
                val tagSize = (((buffer.get(pos + 6).toInt() and 0xff) shl 21) or
                    ((buffer.get(pos + 7).toInt() and 0xff) shl 14) or
                    ((buffer.get(pos + 8).toInt() and 0xff) shl 7) or
                    (buffer.get(pos + 9).toInt() and 0xff)) + 10
                // Bit 0x10 of the flags byte marks a footer, which adds another 10 bytes.
                val footer = if ((buffer.get(pos + 5).toInt() and 0x10) == 0) 0 else 10
                pos += tagSize + footer
            }
            // Bitrates are in kbit/s, by header index. Indices 0 and 15 are rejected further on,
            // so both tables are only read at 1 to 14.
            val mpeg1Bitrates = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
            val mpeg2Bitrates = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
            // Rows hold the MPEG-1, MPEG-2 and MPEG-2.5 sample rates, picked by version bits 3, 2
            // and 0, and are indexed by rateIndex, which may not be 3.
            val sampleRates = arrayOf(
                intArrayOf(44100, 48000, 32000),
                intArrayOf(22050, 24000, 16000),
                intArrayOf(11025, 12000, 8000)
            )
            // The initial capacity assumes roughly one frame per 400 bytes.
            val frames = ArrayList<CloudTranscribe.Frame>(limit / 400)
            var skipped = 0
            while (true) {
                val headerEnd = pos + 4
                if (headerEnd > limit) {
                    return frames
                }
                val next = pos + 1
                val b1 = buffer.get(next)
                val h1 = b1.toInt() and 0xff
                val h2 = buffer.get(pos + 2).toInt() and 0xff
                // version and layer come from the second header byte, bitrateIndex and rateIndex
                // from the third, and the padding bit is bit 1 of the third byte.
                val version = (h1 shr 3) and 3
                val bitrateIndex = h2 shr 4
                val rateIndex = (h2 shr 2) and 3
                // Frame sync, a known MPEG version, layer III and valid bitrate and sample rate.
                if ((buffer.get(pos).toInt() and 0xff) == 255 &&
                    (b1.toInt() and 0xe0) == 224 && version != 1 && ((h1 shr 1) and 3) == 1 &&
                    bitrateIndex != 0 && bitrateIndex != 15 && rateIndex != 3
                ) {
                    val mpeg1 = version == 3
                    val sampleRate = sampleRates[if (mpeg1) 0 else if (version == 2) 1 else 2][rateIndex]
                    // Frame length in bytes is 144 for MPEG-1, or 72 otherwise, times the bitrate
                    // in bit/s over the sample rate, plus one padding byte. Example: MPEG-1 at 128
                    // kbit/s and 44100 Hz gives 144 * 128000 / 44100 = 417, or 418 when padded.
                    val length = (if (mpeg1) 144 else 72) * (if (mpeg1) mpeg1Bitrates else mpeg2Bitrates)[bitrateIndex] *
                        1000 / sampleRate + ((h2 shr 1) and 1)
                    // A frame is accepted only if it is longer than its header and ends inside the
                    // buffer.
                    if (length > 4) {
                        val end = pos + length
                        if (end <= limit) {
                            // Duration is 1152 samples per frame for MPEG-1 and 576 otherwise,
                            // divided by the sample rate; 1152 / 44100 is about 0.026 s.
                            var seconds = (if (mpeg1) 1152 else 576).toDouble() / sampleRate
                            if (frames.isEmpty()) {
                                // Only the first frame is checked for a tag. The tag sits after
                                // the 4-byte header and the side information: 32 bytes for MPEG-1
                                // stereo, 17 for MPEG-1 mono or MPEG-2 stereo, and 9 for MPEG-2
                                // mono. Mono is channel mode 3, in the top two bits of the fourth
                                // header byte.
                                val mono = ((buffer.get(pos + 3).toInt() and 0xff) shr 6) == 3
                                var sideInfo = 17
                                if (mpeg1) {
                                    if (!mono) {
                                        sideInfo = 32
                                    }
                                } else if (mono) {
                                    sideInfo = 9
                                }
                                val tagAt = headerEnd + sideInfo
                                if (tagAt + 4 <= limit) {
                                    val cs = CharArray(4)
                                    for (k in 0 until 4) {
                                        cs[k] = (buffer.get(tagAt + k).toInt() and 0xff).toChar()
                                    }
                                    val tag = String(cs)
                                    // A Xing/Info header frame holds no audio.
                                    if (tag == "Xing" || tag == "Info") {
                                        seconds = 0.0
                                    }
                                }
                            }
                            frames.add(CloudTranscribe.Frame(seconds, pos, length))
                            pos = end
                            continue
                        }
                    }
                    // Reached when a header passes but its frame is too short or overruns the
                    // buffer. With 64 KiB or less left, the frames so far are returned; otherwise
                    // control reaches break and an empty list comes back.
                    if (limit - pos <= 65536) {
                        return frames
                    }
                } else {
                    // Up to 1,000,000 non-header bytes are skipped over the whole scan. Beyond
                    // that, the frames found stand only if 64 KiB or less remains.
                    if (++skipped <= 1000000) {
                        pos = next
                        continue
                    }
                    if (limit - next <= 65536) {
                        return frames
                    }
                }
                break
            }
            return emptyList()
        }

        /**
         * Finds gaps between spans. When spans is empty, every line of every heard result is used
         * as a span instead. The spans are put in the given comparator's order, and each pair of
         * neighbours at least 0.3 apart yields a span from the first's end to the second's start.
         * Example: 1.0..2.0 and 2.5..3.0 give one gap, 2.0..2.5; fewer than two spans give none.
         */
        @JvmStatic
        fun pauses(spans: ArrayList<Span>, heard: List<CloudTranscribe.Heard>): ArrayList<Span> {
            var list = spans
            if (list.isEmpty()) {
                list = ArrayList()
                for (item in heard) {
                    val lineSpans = ArrayList<Span>(item.lines.size)
                    for (line in item.lines) {
                        lineSpans.add(Span(line.start, line.end))
                    }
                    list.addAll(lineSpans)
                }
            }
            val sorted = list.sortedWith(AudioPassSortComparator(5))
            val gaps = ArrayList<Span>()
            for (i in 1 until sorted.size) {
                val start = sorted[i].start
                if (start - sorted[i - 1].end >= 0.3) {
                    gaps.add(Span(sorted[i - 1].end, sorted[i].start))
                }
            }
            return gaps
        }

        /**
         * Hands the pending samples in pcm to the current chunk's encoder, opening a new chunk
         * file first when none is open, and finishes the chunk once it is long enough. Nothing
         * happens when pending is 0. All state lives in Ref holders shared with push, so both must
         * be given the same objects.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun flushPcm(
            pending: Ref.IntRef,
            writer: Ref.ObjectRef<CloudTranscribe.ChunkWriter?>,
            dir: File,
            chunks: ArrayList<CloudTranscribe.Chunk>,
            pcm: ShortArray,
            total: Ref.LongRef,
        ) {
            if (pending.element == 0) {
                return
            }
            var current = writer.element
            if (current == null) {
                // A new chunk's start time is the index of its first pending sample over 16000.
                // Example: total 48000 with pending 16000 starts it at 2.0 s. Files are numbered
                // by chunk count, so their names follow the order of chunks.
                val file = File(dir, "chunk-" + chunks.size + ".m4a")
                current = CloudTranscribe.ChunkWriter(file)
                writer.element = current
                chunks.add(CloudTranscribe.Chunk(file, (total.element - pending.element) / 16000.0))
            }
            val count = pending.element
            var i = 0
            while (i < count) {
                val encoder = current.encoder
                // Waits up to 10 ms for an input buffer. When none is free, the encoder's output
                // is drained to make room and the same samples are tried again.
                val index = encoder.dequeueInputBuffer(10000L)
                if (index < 0) {
                    current.drain(false)
                    continue
                }
                val input = encoder.getInputBuffer(index)!!
                input.clear()
                // Each sample takes two bytes, so one buffer holds at most half its capacity in
                // samples, written little-endian.
                val n = min(count - i, input.capacity() / 2)
                input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, i, n)
                // The presentation time is the chunk's sample count so far, in microseconds at 16
                // kHz; 32000 samples give 2,000,000 µs.
                val timeUs = current.samples * 1000000L / 16000
                current.encoder.queueInputBuffer(index, 0, n * 2, timeUs, 0)
                current.samples += n.toLong()
                i += n
                current.drain(false)
            }
            // pending is reset only after every sample has been queued, so pcm can then be
            // refilled from index 0.
            pending.element = 0
            // A chunk ends after 600 s of 16 kHz audio.
            if (current.samples >= 9600000L) {
                current.finish()
                writer.element = null
            }
        }

        /**
         * Takes one float sample: it adds the square to the running energy, counts the sample in
         * total and, when keepPcm is set, stores it as 16-bit PCM, flushing once pcm is full. The
         * Ref parameters carry state from call to call and are shared with flushPcm.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun push(
            energy: Ref.DoubleRef,
            count: Ref.IntRef,
            levels: ArrayList<Float>,
            total: Ref.LongRef,
            keepPcm: Boolean,
            pcm: ShortArray,
            pending: Ref.IntRef,
            writer: Ref.ObjectRef<CloudTranscribe.ChunkWriter?>,
            dir: File,
            chunks: ArrayList<CloudTranscribe.Chunk>,
            sample: Float,
        ) {
            energy.element += (sample * sample).toDouble()
            val sum = energy.element
            count.element += 1
            val n = count.element
            // One level in dB per 320 samples (20 ms at 16 kHz).
            if (n == 320) {
                // The level is 10 * log10 of the mean square, floored at 1e-12 so silence gives
                // -120 dB instead of negative infinity. Example: a steady amplitude of 0.1 has
                // mean square 0.01, which gives -20 dB.
                levels.add((log10(max(sum / n, 1e-12)) * 10).toFloat())
                energy.element = 0.0
                count.element = 0
            }
            total.element += 1L
            if (!keepPcm) {
                return
            }
            // The sample is clamped to -1..1 and scaled by 32767 with truncation, so 0.5 becomes
            // 16383. pcm always has room, because it is flushed as soon as it fills.
            pcm[pending.element++] = (sample.coerceIn(-1.0f, 1.0f) * 32767).toInt().toShort()
            if (pending.element == pcm.size) {
                flushPcm(pending, writer, dir, chunks, pcm, total)
            }
        }

        /**
         * Builds a dimensionX by dimensionY bit grid by mapping the center of each cell through
         * transform onto image and copying the pixel found there. Each row is done in one pass
         * over a float array of x, y pairs. A non-positive dimension throws NotFoundException at
         * once.
         */
        @JvmStatic
        @Throws(NotFoundException::class)
        fun sampleGrid(image: BitMatrix, dimensionX: Int, dimensionY: Int, transform: PerspectiveTransform): BitMatrix {
            if (dimensionX <= 0 || dimensionY <= 0) {
                throw NotFoundException.getNotFoundInstance()
            }
            val bits = BitMatrix(dimensionX, dimensionY)
            val max = dimensionX * 2
            val points = FloatArray(max)
            for (y in 0 until dimensionY) {
                val yValue = y + 0.5f
                for (x in 0 until max step 2) {
                    points[x] = (x / 2) + 0.5f
                    points[x + 1] = yValue
                }
                val maxI = max - 1
                // The perspective mapping divides both coordinates by a13 * x + a23 * y + a33.
                // Example: with the identity transform, cell (2, 0) maps to (2.5, 0.5).
                transform.transformPoints(points)
                // Points just outside the image are nudged back onto its edge, from both ends.
                val width = image.width
                val height = image.height
                var nudged = true
                var offset = 0
                // Each scan stops at the first point that needed no nudge, so only runs of points
                // at a row's ends are checked. A point whose integer part is below -1 or beyond
                // the width or height throws NotFoundException.
                while (offset < maxI && nudged) {
                    val x = points[offset].toInt()
                    val py = points[offset + 1].toInt()
                    if (x < -1 || x > width || py < -1 || py > height) {
                        throw NotFoundException.getNotFoundInstance()
                    }
                    nudged = false
                    if (x == -1) {
                        points[offset] = 0.0f
                        nudged = true
                    } else if (x == width) {
                        points[offset] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (py == -1) {
                        points[offset + 1] = 0.0f
                        nudged = true
                    } else if (py == height) {
                        points[offset + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    offset += 2
                }
                // The second scan works the same way, starting from the last point and moving
                // backwards.
                nudged = true
                offset = max - 2
                while (offset >= 0 && nudged) {
                    val x = points[offset].toInt()
                    val py = points[offset + 1].toInt()
                    if (x < -1 || x > width || py < -1 || py > height) {
                        throw NotFoundException.getNotFoundInstance()
                    }
                    nudged = false
                    if (x == -1) {
                        points[offset] = 0.0f
                        nudged = true
                    } else if (x == width) {
                        points[offset] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (py == -1) {
                        points[offset + 1] = 0.0f
                        nudged = true
                    } else if (py == height) {
                        points[offset + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    offset -= 2
                }
                // An ArrayIndexOutOfBoundsException from image.get is reported as
                // NotFoundException.
                for (x in 0 until max step 2) {
                    try {
                        if (image.get(points[x].toInt(), points[x + 1].toInt())) {
                            bits.set(x / 2, y)
                        }
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        throw NotFoundException.getNotFoundInstance()
                    }
                }
            }
            return bits
        }

        /**
         * Maps file read-only, finds its MP3 frames and writes consecutive runs of whole frames to
         * files named prefix plus a counter and .mp3 in dir. Returns null if the file can't be
         * mapped or has fewer than 100 frames; otherwise it returns the chunks with their start
         * times and the summed seconds. With clear set, dir is emptied first; without it, files
         * with the same names are overwritten.
         */
        @JvmStatic
        fun sliceMp3(file: File, dir: File, maxSeconds: Double, prefix: String, clear: Boolean): CloudTranscribe.Sliced? {
            val buffer = runCatching {
                RandomAccessFile(file, "r").use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0L, it.length()) }
            }.getOrNull() ?: return null
            val frames = mp3Frames(buffer)
            if (frames.size < 100) {
                return null
            }
            if (clear) {
                dir.deleteRecursively()
            }
            dir.mkdirs()
            val chunks = ArrayList<CloudTranscribe.Chunk>()
            val start = Ref.IntRef()
            // Slices begin at the first frame, so leading tags are left out. Bytes skipped between
            // frames stay inside a slice, since each slice is copied as one contiguous range.
            start.element = frames[0].offset
            val startSeconds = Ref.DoubleRef()
            val end = Ref.IntRef()
            end.element = start.element
            var seconds = 0.0
            for (frame in frames) {
                val offset = frame.offset
                val length = frame.length
                // A slice ends before it would pass 20 MB or the time limit.
                if (offset + length - start.element > 20000000 || seconds - startSeconds.element >= maxSeconds) {
                    // The frame that triggers a cut becomes the first of the next slice, whose
                    // start time is the seconds summed before that frame. Example: with maxSeconds
                    // 60 and 0.026 s frames, the cut falls at the first frame starting at or after
                    // 60 s.
                    closeSlice(end, start, dir, prefix, chunks, buffer, startSeconds)
                    start.element = offset
                    startSeconds.element = seconds
                }
                end.element = offset + length
                seconds += frame.seconds
            }
            // The last open slice is written after the loop; closeSlice skips it if it is empty.
            closeSlice(end, start, dir, prefix, chunks, buffer, startSeconds)
            return CloudTranscribe.Sliced(chunks, seconds)
        }

        /**
         * Writes the bytes from start up to end of buffer to the next numbered file and records it
         * with its start time. Slicing a duplicate leaves the shared buffer's position and limit
         * untouched, and the write loops because a channel write may take only part of the range.
         * An empty or reversed range writes nothing.
         */
        @JvmStatic
        fun closeSlice(
            end: Ref.IntRef,
            start: Ref.IntRef,
            dir: File,
            prefix: String,
            chunks: ArrayList<CloudTranscribe.Chunk>,
            buffer: MappedByteBuffer,
            startSeconds: Ref.DoubleRef,
        ) {
            if (end.element <= start.element) {
                return
            }
            val out = File(dir, prefix + chunks.size + ".mp3")
            val slice = buffer.duplicate()
            slice.position(start.element)
            slice.limit(end.element)
            FileOutputStream(out).channel.use { channel ->
                while (slice.hasRemaining()) {
                    channel.write(slice)
                }
            }
            chunks.add(CloudTranscribe.Chunk(out, startSeconds.element))
        }

        /**
         * Returns typeface unchanged unless it is a platform Typeface that needs synthesis. Weight
         * is synthesized only when fontSynthesis is 1 or 2 and a request of W600 or more meets a
         * font below W600. Style is synthesized only when fontSynthesis is 1 or 3 and the
         * requested style differs from the font's.
         */
        @JvmStatic
        fun synthesizeTypeface(
            fontSynthesis: Int,
            typeface: Any,
            font: ResourceFont,
            requestedWeight: FontWeight,
            requestedStyle: Int,
        ): Any {
            if (typeface !is Typeface) {
                return typeface
            }
            val synthesizeWeight = (fontSynthesis == 1 || fontSynthesis == 2) &&
                font.weight != requestedWeight &&
                requestedWeight >= FontWeight.W600 && font.weight < FontWeight.W600
            val synthesizeStyle = (fontSynthesis == 1 || fontSynthesis == 3) &&
                requestedStyle != font.style.value
            if (!synthesizeStyle && !synthesizeWeight) {
                return typeface
            }
            // Before API 28 only the four classic styles exist, so weight becomes plain bold: 3 is
            // bold italic, 1 bold, 2 italic and 0 normal. From API 28 the exact weight and italic
            // flag are passed, keeping the font's own value for whatever is not synthesized.
            // Example: a W400 upright font asked for W700 italic with fontSynthesis 1 gets style 3
            // before 28, and weight 700 italic after.
            return if (Build.VERSION.SDK_INT < 28) {
                val italic = synthesizeStyle && requestedStyle == 1
                val style = if (italic && synthesizeWeight) {
                    3
                } else if (synthesizeWeight) {
                    1
                } else if (italic) {
                    2
                } else {
                    0
                }
                Typeface.create(typeface, style)
            } else {
                val weight = if (synthesizeWeight) requestedWeight.weight else font.weight.weight
                val italic = if (synthesizeStyle) requestedStyle == 1 else font.style.value == 1
                Typeface.create(typeface, weight, italic)
            }
        }

        @JvmStatic
        fun throwIllegalArgumentException(message: String) {
            throw IllegalArgumentException(message)
        }

        @JvmStatic
        fun throwIllegalStateException(message: String) {
            throw IllegalStateException(message)
        }

        @JvmStatic
        fun throwIllegalStateExceptionForNullCheck(message: String) {
            throw IllegalStateException(message)
        }

        /**
         * decimalPlaces is always 1, so the value is multiplied by 10, cut to an Int and rounded
         * half up on the leftover fraction. Example: 1.25 becomes 12.5, then 12 with a fraction of
         * 0.5, so 13, giving 1.3. NaN and the infinities are returned by name.
         */
        @JvmStatic
        fun toStringAsFixed(value: Float): String {
            if (value.isNaN()) {
                return "NaN"
            }
            if (value.isInfinite()) {
                return if (value < 0.0f) "-Infinity" else "Infinity"
            }
            val decimalPlaces = max(1, 0)
            val pow = 10f.pow(decimalPlaces)
            val shifted = value * pow
            val truncated = shifted.toInt()
            val rounded = (if (shifted - truncated >= 0.5f) truncated + 1 else truncated) / pow
            return if (decimalPlaces > 0) rounded.toString() else rounded.toInt().toString()
        }

        /**
         * Uploads the chunk's file as multipart form data and turns the JSON reply into a Heard,
         * with every time shifted by the chunk's offset. The retry loop runs until stopped()
         * returns true, which throws StoppedException. tries counts the current attempt from 1.
         * Some failures hand the chunk to inHalves, which calls back into transcribe for each
         * piece.
         */
        @JvmStatic
        fun transcribe(
            chunk: CloudTranscribe.Chunk,
            onWait: (Int) -> Unit,
            stopped: () -> Boolean,
            key: String,
            language: String?,
        ): CloudTranscribe.Heard {
            val file = chunk.file
            var attempt = 0
            while (!stopped()) {
                val tries = attempt + 1
                val connection = URL("https://api.groq.com/openai/v1/audio/transcriptions")
                    .openConnection() as HttpURLConnection
                // The boundary is taken from the nanosecond clock, so each attempt gets a fresh
                // one.
                val boundary = "galrator" + System.nanoTime()
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 30000
                connection.readTimeout = 300000
                connection.setRequestProperty("Authorization", "Bearer $key")
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // Chunked streaming sends the file as it is read, instead of buffering the whole
                // body to learn its length.
                connection.setChunkedStreamingMode(65536)
                try {
                    // The form fields ask for verbose JSON at temperature 0 with both segment and
                    // word timestamps, plus the language only when one is given. The file part
                    // follows, typed by its extension, and the closing boundary ends the body. use
                    // closes the stream before the response is read.
                    DataOutputStream(connection.outputStream).use { out ->
                        field(out, boundary, "model", "whisper-large-v3-turbo")
                        field(out, boundary, "response_format", "verbose_json")
                        field(out, boundary, "temperature", "0")
                        field(out, boundary, "timestamp_granularities[]", "segment")
                        field(out, boundary, "timestamp_granularities[]", "word")
                        if (language != null) {
                            field(out, boundary, "language", language)
                        }
                        out.writeBytes(
                            "--" + boundary +
                                "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" +
                                file.name + "\"\r\n"
                        )
                        out.writeBytes(
                            "Content-Type: " + (if (file.extension == "mp3") "audio/mpeg" else "audio/mp4") + "\r\n\r\n"
                        )
                        FileInputStream(file).use { it.copyTo(out, 8192) }
                        out.writeBytes("\r\n--$boundary--\r\n")
                    }
                } catch (e: IOException) {
                    // A failed upload is retried up to four tries in all, sleeping 5 s, 10 s and
                    // then 15 s between them.
                    connection.disconnect()
                    if (tries >= 4) {
                        throw IOException("Couldn't reach Groq: " + e.message)
                    }
                    Thread.sleep(tries * 5000L)
                    attempt = tries
                    continue
                }
                var code = 0
                var body = ""
                try {
                    code = connection.responseCode
                    // Error bodies come from errorStream, which may be null; in that case body
                    // stays empty.
                    val input = if (code in 200 until 300) connection.inputStream else connection.errorStream
                    if (input != null) {
                        body = input.use { String(it.readBytes(), Charsets.UTF_8) }
                    }
                } catch (e: IOException) {
                    // When reading the reply fails, splitting is tried from the second try on. If
                    // the chunk can't be split, the plain retry rules apply.
                    if (tries >= 2) {
                        val heard = inHalves(chunk, onWait, stopped, key, language)
                        if (heard != null) {
                            return heard
                        }
                    }
                    if (tries >= 4) {
                        throw IOException("Couldn't reach Groq: " + e.message)
                    }
                    Thread.sleep(tries * 5000L)
                    attempt = tries
                    continue
                } finally {
                    connection.disconnect()
                }
                // From the second try on, a server error is retried as two smaller pieces.
                if (code >= 500 && tries >= 2) {
                    val heard = inHalves(chunk, onWait, stopped, key, language)
                    if (heard != null) {
                        return heard
                    }
                }
                if (code in 200 until 300) {
                    // Segments without a numeric start are skipped, a missing end falls back to
                    // start, and blank text drops the segment. Words keep their text untrimmed and
                    // may be empty, and their times are shifted by the offset as well.
                    val json = Json.parseToJsonElement(body).jsonObject
                    val offset = chunk.offset
                    val lines = ArrayList<Line>()
                    for (item in json["segments"]?.jsonArray ?: emptyList()) {
                        val segment = item.jsonObject
                        val start = segment["start"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: continue
                        val end = segment["end"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: start
                        val text = segment["text"]?.jsonPrimitive?.content?.trim() ?: ""
                        if (text.isNotEmpty()) {
                            lines.add(Line(offset + start, offset + end, text))
                        }
                    }
                    val words = ArrayList<Triple<String, Double, Double>>()
                    for (item in json["words"]?.jsonArray ?: emptyList()) {
                        val word = item.jsonObject
                        val start = word["start"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: continue
                        val end = word["end"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: start
                        val text = word["word"]?.jsonPrimitive?.content ?: ""
                        words.add(Triple(text, start + offset, end + offset))
                    }
                    val timed = ArrayList<TimedWord>(words.size)
                    for (word in words) {
                        timed.add(TimedWord(word.second, word.third, word.first))
                    }
                    // The profanity lists are computed only when nothing was heard or
                    // Profanity.sanitizedWords(timed) is non-null; otherwise explicit and vain
                    // stay null. pauses is one span per word here, not the gaps between them.
                    // wordTimings is an empty list when nothing was heard, the words when there
                    // are any, and null when lines came back without words.
                    val empty = words.isEmpty() && lines.isEmpty()
                    val sanitized = empty || Profanity.sanitizedWords(timed) != null
                    val explicit = if (sanitized) Profanity.times(words, false) else null
                    val pauses = ArrayList<Span>(words.size)
                    for (word in words) {
                        pauses.add(Span(word.second, word.third))
                    }
                    val vain = if (sanitized) Profanity.times(words, true) else null
                    val wordTimings = if (empty) emptyList() else if (timed.isNotEmpty()) timed else null
                    return CloudTranscribe.Heard(lines, explicit, pauses, vain, wordTimings)
                }
                if (code == 429) {
                    // The retry-after header is read as seconds, cut to an Int and held to
                    // 5..3600; a missing or non-numeric value gives 30. Example: 2.7 becomes 2 and
                    // then 5. Once tries pass 30, the wait ends in an IOException instead.
                    val wait = connection.getHeaderField("retry-after")?.toDoubleOrNull()
                        ?.let { it.toInt().coerceIn(5, 3600) } ?: 30
                    if (tries > 30) {
                        throw IOException("Groq's free limit is used up for now. Try again later.")
                    }
                    onWait(wait)
                    // The wait is spent in one-second sleeps, so a stop request ends it within
                    // about a second.
                    repeat(wait) {
                        if (stopped()) {
                            throw StoppedException()
                        }
                        Thread.sleep(1000L)
                    }
                    attempt = tries
                    continue
                }
                if (code == 401) {
                    throw IOException("Groq didn't accept the API key. Check it in Settings.")
                }
                if (code == 413) {
                    throw IOException("This piece was too big for Groq's free plan.")
                }
                // Server errors are retried up to six tries. The wait is 15 s shifted left by the
                // number of earlier attempts and capped at 240: 15, 30, 60, 120, 240, 240.
                if (code >= 500 && tries < 7) {
                    val wait = min(240, 15 shl attempt)
                    repeat(wait) {
                        if (stopped()) {
                            throw StoppedException()
                        }
                        Thread.sleep(1000L)
                    }
                    attempt = tries
                    continue
                }
                // Any other status ends in an IOException. Its message is the JSON error message
                // when there is one, a short notice for HTML pages, or else the first 200
                // characters of the body.
                val message = runCatching {
                    Json.parseToJsonElement(body).jsonObject["error"]?.jsonObject?.get("message")?.jsonPrimitive?.content
                }.getOrNull()
                val html = body.contains("<html", true) || body.contains("<!DOCTYPE", true)
                throw IOException(
                    if (message != null) {
                        "Groq error $code: $message"
                    } else if (html && code == 524) {
                        "Groq took too long to answer (error 524). Try again."
                    } else if (html) {
                        "Groq is having trouble right now (error $code). Try again in a few minutes."
                    } else {
                        "Groq error $code: " + body.take(200)
                    }
                )
            }
            throw StoppedException()
        }

        /**
         * Splits an MP3 chunk into pieces of about half its length, transcribes each through
         * transcribe and merges the results, deleting the original file afterwards. Returns null,
         * leaving the caller to retry, when the file is not MP3, can't be mapped, is too short,
         * has no parent dir, or slices into fewer than two pieces.
         */
        @JvmStatic
        fun inHalves(
            chunk: CloudTranscribe.Chunk,
            onWait: (Int) -> Unit,
            stopped: () -> Boolean,
            key: String,
            language: String?,
        ): CloudTranscribe.Heard? {
            val file = chunk.file
            var halves: ArrayList<CloudTranscribe.Chunk>? = null
            if (file.extension == "mp3") {
                val buffer = runCatching {
                    RandomAccessFile(file, "r").use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0L, it.length()) }
                }.getOrNull()
                if (buffer != null) {
                    var seconds = 0.0
                    for (frame in mp3Frames(buffer)) {
                        seconds += frame.seconds
                    }
                    // Pieces shorter than two minutes are not split.
                    val parent = file.parentFile
                    if (seconds >= 120.0 && parent != null) {
                        // maxSeconds is half the duration plus 1, so the cut lands just past the
                        // middle. Example: a 300 s file at offset 600 is cut at about 151 s,
                        // giving pieces at 600 and about 751. The pieces are named after the file
                        // plus a dash and a counter, in the same dir, and clear is false so the
                        // dir's other files survive.
                        val sliced = sliceMp3(file, parent, 1 + seconds / 2, file.nameWithoutExtension + "-", false)
                        val chunks = sliced?.chunks?.takeIf { it.size > 1 }
                        if (chunks != null) {
                            halves = ArrayList(chunks.size)
                            for (part in chunks) {
                                halves.add(CloudTranscribe.Chunk(part.file, chunk.offset + part.offset))
                            }
                        }
                    }
                }
            }
            if (halves == null) {
                return null
            }
            val heards = ArrayList<CloudTranscribe.Heard>(halves.size)
            for (half in halves) {
                heards.add(transcribe(half, onWait, stopped, key, language))
            }
            file.delete()
            val lines = heards.flatMapTo(ArrayList()) { it.lines }
            // An optional list is merged only when every piece has one; a single null makes the
            // merged list null. Lines and pauses are always concatenated in piece order.
            val explicit = if (heards.all { it.explicit != null }) heards.flatMapTo(ArrayList()) { it.explicit!! } else null
            val pauses = heards.flatMapTo(ArrayList()) { it.pauses }
            val vain = if (heards.all { it.vain != null }) heards.flatMapTo(ArrayList()) { it.vain!! } else null
            val wordTimings = if (heards.all { it.wordTimings != null }) {
                heards.flatMapTo(ArrayList()) { it.wordTimings!! }
            } else {
                null
            }
            return CloudTranscribe.Heard(lines, explicit, pauses, vain, wordTimings)
        }

        /**
         * Writes one form part: the boundary line, a Content-Disposition header with name, a blank
         * line, the value as UTF-8 and a closing CRLF. The header text goes through writeBytes,
         * which keeps only the low byte of each char, so names must be ASCII.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun field(out: DataOutputStream, boundary: String, name: String, value: String) {
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
            out.write(value.toByteArray(Charsets.UTF_8))
            out.writeBytes("\r\n")
        }

        /**
         * Lowercases with the root locale, splits on runs of anything but letters, digits and
         * dots, trims dots from both ends of each piece and drops empty pieces. Example: U.S.
         * Re-run, 3.5! becomes u.s, rerun and 3.5.
         */
        @JvmStatic
        internal fun words(text: String): ArrayList<String> {
            val lower = text.lowercase(Locale.ROOT)
            // Hyphens and apostrophes join the parts of a word.
            val joined = Regex("[-'\u2019]").replace(lower, "")
            val parts = joined.split(Regex("[^\\p{L}\\p{N}.]+"))
            val trimmed = ArrayList<String>(parts.size)
            for (part in parts) {
                trimmed.add(part.trim('.'))
            }
            return trimmed.filterTo(ArrayList()) { it.isNotEmpty() }
        }
    }

}
