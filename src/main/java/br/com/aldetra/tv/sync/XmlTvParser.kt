/*
 * Streams an XMLTV document with a pull parser, collecting channel ids and turning each programme
 * element that overlaps a time window around now into an EpgProgramEntity. A programme's
 * attributes and child text are held in local variables from its start tag to its end tag, and the
 * entity is built only at the end tag. Entities reach the caller's callback in chunks of up to
 * 500, plus a final partial chunk. Times come from parseTime, which uses the server time zone only
 * when a stamp has no offset.
 */
package br.com.aldetra.tv.sync

import br.com.aldetra.tv.database.EpgProgramEntity
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class XmlTvParser {
    /**
     * programCount counts only programmes that passed the filters, while channelIds holds ids
     * taken from channel elements.
     */
    data class Result(val programCount: Int, val channelIds: Set<String>)

    fun parse(
        serverId: String,
        input: InputStream,
        serverTimeZone: String?,
        onBatch: (List<EpgProgramEntity>) -> Unit
    ): Result {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        var eventType = parser.eventType
        val channels = mutableSetOf<String>()
        var count = 0
        var channelId: String? = null
        var start: Long? = null
        var stop: Long? = null
        var title: String? = null
        var description: String? = null
        val batch = ArrayList<EpgProgramEntity>(500)
        // Only programmes from 12 hours ago up to 10 days ahead are kept
        val now = System.currentTimeMillis()
        val windowStart = now - 12 * 3600_000L
        val windowEnd = now + 10 * 24 * 3600_000L
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                // Title and desc are read only while channelId is set, which is between a
                // programme's start and end tags; nextText consumes the text up to the element's
                // end tag.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> parser.getAttributeValue(null, "id")?.let(channels::add)
                    "programme" -> {
                        channelId = parser.getAttributeValue(null, "channel")
                        start = parseTime(parser.getAttributeValue(null, "start"), serverTimeZone)
                        stop = parseTime(parser.getAttributeValue(null, "stop"), serverTimeZone)
                        title = null
                        description = null
                    }
                    "title" -> if (channelId != null) title = parser.nextText().trim()
                    "desc" -> if (channelId != null) description = parser.nextText().trim().ifBlank { null }
                }
                XmlPullParser.END_TAG -> if (parser.name == "programme") {
                    val finalChannelId = channelId
                    val finalStart = start
                    val finalStop = stop
                    // This is an overlap test, so a programme that started earlier but ends after
                    // windowStart is still kept.
                    if (
                        !finalChannelId.isNullOrBlank() &&
                        finalStart != null &&
                        finalStop != null &&
                        finalStop > finalStart &&
                        finalStop >= windowStart &&
                        finalStart <= windowEnd
                    ) {
                        // A missing title becomes "Programa" everywhere, but a blank title is
                        // hashed as blank and only stored as "Programa".
                        val finalTitle = title ?: "Programa"
                        // Programmes on the same server, channel and start time with the same
                        // title get the same id.
                        batch += EpgProgramEntity(
                            id = "$serverId:$finalChannelId:$finalStart:${finalTitle.hashCode()}",
                            serverId = serverId,
                            epgChannelId = finalChannelId,
                            title = finalTitle.ifBlank { "Programa" },
                            description = description,
                            startUtcMillis = finalStart,
                            endUtcMillis = finalStop
                        )
                        count++
                        if (batch.size >= 500) {
                            // The list is copied before clear so the callback keeps its contents.
                            onBatch(batch.toList())
                            batch.clear()
                        }
                    }
                    // Resetting keeps one programme's values from leaking into the next, or into
                    // title tags outside a programme.
                    channelId = null
                    start = null
                    stop = null
                    title = null
                    description = null
                }
            }
            eventType = parser.next()
        }
        /**
         * Flushes the remainder, so the callback runs only when at least one programme was kept.
         */
        if (batch.isNotEmpty()) onBatch(batch.toList())
        return Result(count, channels)
    }

    fun parseTime(value: String?, serverTimeZone: String?): Long? {
        if (value.isNullOrBlank()) return null
        val clean = value.trim()
        // Patterns are tried in order and the first successful parse wins: an offset after a
        // space, an offset joined to the time, then no offset.
        return listOf("yyyyMMddHHmmss Z", "yyyyMMddHHmmssZ", "yyyyMMddHHmmss").firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = true
                    // With a Z pattern the stamp's own offset fixes the instant, so the server
                    // zone matters only for bare stamps.
                    if (!pattern.contains('Z')) timeZone = safeTimeZone(serverTimeZone)
                }.parse(clean)?.time
            }.getOrNull()
        }
    }

    /**
     * An unknown id resolves to GMT, which is then replaced by UTC unless GMT or UTC was actually
     * requested.
     */
    private fun safeTimeZone(id: String?): TimeZone =
        TimeZone.getTimeZone(id?.takeIf(String::isNotBlank) ?: "UTC")
            .takeIf { it.id != "GMT" || id?.uppercase(Locale.ROOT) in setOf("GMT", "UTC") }
            ?: TimeZone.getTimeZone("UTC")
}
