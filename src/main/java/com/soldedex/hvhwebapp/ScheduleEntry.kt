/*
 * One city stop between two dates; key joins the normalized city and both dates with | separators.
 */
package com.soldedex.hvhwebapp

import java.time.LocalDate

data class ScheduleEntry(
    val city: String,
    val start: LocalDate,
    val end: LocalDate
) {
    val normalizedCity: String get() = normalizeCity(city)
    val key: String get() = "$normalizedCity|$start|$end"
}
