/*
 * Supplies localized UI strings, dates and durations, choosing Russian when the first configured
 * locale's language is "ru" and English otherwise. Strings come from two JSON asset tables per
 * language. Each table is loaded on first use and then cached per language in maps guarded by
 * synchronized blocks. The helpers build on text lookups, so a missing key falls back to the key
 * string itself.
 */
package com.ralsatix.fastvpn.ui

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.DateFormat
import java.util.Date
import java.util.Locale

object IosCopy {
    /**
     * Holds the shared tables keyed by "ru" or "en"; entries are never evicted.
     */
    private val tables = mutableMapOf<String, JSONObject>()
    private val platformTables = mutableMapOf<String, JSONObject>()

    fun russian(context: Context) = context.resources.configuration.locales[0].language == "ru"

    fun text(context: Context, key: String): String {
        val lang = if (russian(context)) "ru" else "en"
        val table = synchronized(tables) {
            tables.getOrPut(lang) {
                // A missing or unparseable asset throws here, and getOrPut stores nothing, so the
                // next call tries the load again.
                val text = context.assets.open("ios/$lang.json").bufferedReader().use { it.readText() }
                JSONObject(text)
            }
        }
        val platformTable = synchronized(platformTables) {
            platformTables.getOrPut(lang) {
                val text = context.assets.open("ios/android-$lang.json").bufferedReader().use { it.readText() }
                JSONObject(text)
            }
        }
        // Android-specific strings take precedence over the shared table; the key itself is the last fallback.
        return platformTable.optString(key, table.optString(key, key))
    }

    fun format(context: Context, key: String, vararg arguments: String): String {
        var value = text(context, key)
        // Each argument replaces the next remaining "%@" in order, e.g. "%@ of %@" with "3" and
        // "5" gives "3 of 5". Arguments left over after the placeholders run out are ignored.
        arguments.forEach { value = value.replaceFirst("%@", it) }
        return value
    }

    fun brand(context: Context) = if (russian(context)) {
        text(context, "brand.display_name")
    } else {
        "Fast VPN: Fast & Secure"
    }

    fun eyebrow(context: Context) = if (russian(context)) text(context, "brand.eyebrow") else "FAST VPN"

    fun locale(context: Context): Locale = if (russian(context)) Locale.forLanguageTag("ru-RU") else Locale.US

    /**
     * A null timestamp yields a dash instead of a date.
     */
    fun date(context: Context, millis: Long?): String = millis?.let {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale(context)).format(Date(it))
    } ?: "—"

    fun duration(context: Context, millis: Long): String {
        // Negative input clamps to zero, and sub-second remainders are dropped.
        val total = (millis / 1000).coerceAtLeast(0)
        if (total == 0L) return text(context, "duration.zero")
        val parts = when {
            // Only the two largest units are kept, e.g. 90,061 s gives 1 day and 1 hour, dropping
            // the minute and second.
            total >= 86_400 -> listOf(total / 86_400 to "day", total / 3_600 % 24 to "hour")
            total >= 3_600 -> listOf(total / 3_600 to "hour", total / 60 % 60 to "minute")
            else -> listOf(total / 60 to "minute", total % 60 to "second")
        }

        // Zero-valued parts are omitted, so 3,600 s renders as just "1 hour".
        return parts.filter { it.first > 0 }.joinToString(", ") { (amount, unit) ->
            val label = if (russian(context)) {
                val forms = when (unit) {
                    "day" -> listOf("день", "дня", "дней")
                    "hour" -> listOf("час", "часа", "часов")
                    "minute" -> listOf("минута", "минуты", "минут")
                    else -> listOf("секунда", "секунды", "секунд")
                }
                // Russian plural form: one, few (2-4), many (incl. 11-14).
                val mod100 = amount % 100
                val mod10 = amount % 10
                forms[
                        when {
                            // The teens check runs first, so 11–14 take the "many" form even
                            // though they end in 1–4: 12 gives "минут", while 21 gives "минута".
                            mod100 in 11..14 -> 2
                            mod10 == 1L -> 0
                            mod10 in 2..4 -> 1
                            else -> 2
                        },
                ]
            } else {
                // English appends "s" for any amount other than 1, e.g. "2 hours" but "1 minute".
                unit + if (amount == 1L) "" else "s"
            }
            "$amount $label"
        }
    }
}
