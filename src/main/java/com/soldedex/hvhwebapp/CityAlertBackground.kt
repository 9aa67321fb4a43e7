/*
 * Shared city-alert helpers: lenient ISO date parsing, city-name normalization for comparison, and
 * short date-range labels, plus the preference keys, channel id and work names that the other
 * alert files share.
 */
package com.soldedex.hvhwebapp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The system property hvh.alert.endpoint, when set, replaces it (a run or test on this machine). */
internal const val ALERT_ENDPOINT = "https://tour-site.example/booking/api/site-content.php"
internal const val ALERT_PREFS = "hvh_city_alerts_native"
internal const val ALERT_PREFS_PAYLOAD = "payload_json"
internal const val ALERT_PREFS_LOG = "log_json"
internal const val ALERT_PREFS_SNAPSHOT = "schedule_snapshot_json"
internal const val ALERT_CHANNEL_ID = "hvh_city_alerts_v1"
internal const val ALERT_WORK_NAME = "hvh_city_alert_poll"
internal const val ALERT_WORK_NOW_NAME = "hvh_city_alert_now"

private val ALERT_DATE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMM d", Locale.US)

/**
 * Expects ISO yyyy-MM-dd text; any parse failure yields null instead of throwing.
 */
internal fun parseDate(raw: String): LocalDate? {
    return try {
        LocalDate.parse(raw)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Lowercasing runs before the "(uk)" swap so that "(UK)" also matches; e.g. "  London   (UK) "
 * becomes "london uk".
 */
internal fun normalizeCity(value: String): String {
    return value.trim()
        .lowercase(Locale.US)
        .replace(Regex("\\s+"), " ")
        .replace("(uk)", "uk")
}

/**
 * A same-day range prints one label, otherwise "start - end", each as abbreviated month and day.
 */
internal fun formatDateRange(start: LocalDate, end: LocalDate): String {
    val startLbl = start.format(ALERT_DATE_FORMATTER)
    val endLbl = end.format(ALERT_DATE_FORMATTER)
    return if (start == end) startLbl else "$startLbl - $endLbl"
}
