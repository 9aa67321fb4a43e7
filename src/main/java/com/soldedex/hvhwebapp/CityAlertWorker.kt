/*
 * Fetches a tour schedule as JSON in the background and keeps only entries for the user's chosen
 * cities that have not yet ended. It posts notifications about added, moved and removed trips and
 * about arrival days. doWork compares the fresh schedule with the snapshot that CityAlertStore
 * saved on the previous run to find the changes. A persisted log stops the same arrival alert from
 * repeating. The log and the new snapshot are written only after notifications are shown, and a
 * failed fetch returns retry before any stored state is touched.
 */
package com.soldedex.hvhwebapp

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

class CityAlertWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // A missing config or a disabled one ends with success, so WorkManager does not reschedule
        // the work as a failure.
        val config = CityAlertStore.read(applicationContext) ?: return Result.success()
        if (!config.enabled) {
            return Result.success()
        }

        // Both city lists are merged and normalized. Blank names are dropped and duplicates
        // collapse in the set, so an empty set means there is nothing to watch.
        val cityFilter = (config.cities + config.otherCities)
            .map(::normalizeCity)
            .filter(String::isNotEmpty)
            .toSet()
        if (cityFilter.isEmpty()) {
            return Result.success()
        }

        val today = LocalDate.now()
        // Entries whose end is today or later are kept, so a trip ending today still counts and
        // one that ended yesterday does not. A null fetch skips everything below and asks for a
        // retry.
        val schedule = fetchSchedule()?.filter { entry ->
            entry.normalizedCity in cityFilter && !today.isAfter(entry.end)
        }?.sortedWith(compareBy<ScheduleEntry> { it.start }.thenBy { it.end }.thenBy { it.city.lowercase(Locale.US) })
            ?: return Result.retry()
        // The stored snapshot gets the same city and date filter, so trips that simply ended since
        // the last run are absent from both lists and are not reported as cancelled.
        val previousSchedule = CityAlertStore.readSnapshot(applicationContext)
            .filter { entry -> entry.normalizedCity in cityFilter && !today.isAfter(entry.end) }
            .sortedWith(compareBy<ScheduleEntry> { it.start }.thenBy { it.end }.thenBy { it.city.lowercase(Locale.US) })
        val log = CityAlertStore.readLog(applicationContext)
        // Change alerts come before arrival alerts, so they win when the cap below cuts the list.
        val messages = buildList {
            addAll(buildChangeAlerts(previousSchedule, schedule))
            addAll(buildArrivalAlerts(schedule, today, log))
        }

        // At most three notifications are shown per run. Only alerts carrying a log key are
        // recorded, so an arrival alert beyond the third can still appear on a later run that day.
        // Change alerts beyond the third are lost once the snapshot is overwritten.
        messages.take(3).forEach { alert ->
            CityAlertNotifier.show(applicationContext, alert.title, alert.body)
            alert.logKey?.let { key ->
                log.put(key, true)
            }
        }

        CityAlertStore.writeLog(applicationContext, log)
        CityAlertStore.writeSnapshot(applicationContext, schedule)
        return Result.success()
    }

    private fun fetchSchedule(): List<ScheduleEntry>? {
        return try {
            // A system property can replace the endpoint; otherwise ALERT_ENDPOINT is used.
            val url = URL(System.getProperty("hvh.alert.endpoint", ALERT_ENDPOINT))
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 10000
                connection.setRequestProperty("Accept", "application/json")

                val status = connection.responseCode
                // Any non-2xx status returns null, which doWork treats as a failed fetch and
                // retries.
                if (status !in 200..299) {
                    return null
                }

                val payload = connection.inputStream.bufferedReader().use { it.readText() }
                // A response without a "touring" array counts as a failed fetch, so the remembered
                // trips are not reported as cancelled.
                val rows = JSONObject(payload).optJSONArray("touring") ?: return null
                buildList {
                    for (index in 0 until rows.length()) {
                        val item = rows.optJSONObject(index) ?: continue
                        val city = item.optString("city", "").trim()
                        val startRaw = item.optString("start", "").trim()
                        val endRaw = item.optString("end", "").trim()
                        // Rows missing a city, start or end are skipped rather than failing the
                        // whole fetch.
                        if (city.isEmpty() || startRaw.isEmpty() || endRaw.isEmpty()) {
                            continue
                        }

                        add(
                            ScheduleEntry(
                                city = city,
                                start = parseDate(startRaw) ?: continue,
                                end = parseDate(endRaw) ?: continue
                            )
                        )
                    }
                }
            } finally {
                connection.disconnect()
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun buildArrivalAlerts(
        entries: List<ScheduleEntry>,
        today: LocalDate,
        log: JSONObject
    ): List<ScheduledAlert> {
        return buildList {
            entries.forEach { entry ->
                if (today == entry.start && !today.isAfter(entry.end)) {
                    // The trip key plus a fixed suffix means each trip gets at most one arrival
                    // alert while the log keeps that key.
                    val logKey = "${entry.key}|arrival-day"
                    if (!log.optBoolean(logKey, false)) {
                        add(
                            ScheduledAlert(
                                logKey,
                                "IN ${entry.city.uppercase(Locale.US)} TODAY",
                                "${entry.city} dates: ${formatDateRange(entry.start, entry.end)}.",
                                logKey
                            )
                        )
                    }
                }
            }
        }
    }

    private fun buildAnnouncementAlert(entry: ScheduleEntry): ScheduledAlert {
        return ScheduledAlert(
            "${entry.key}|tour-announced",
            "COMING TO ${entry.city.uppercase(Locale.US)}",
            "${entry.city} dates: ${formatDateRange(entry.start, entry.end)}."
        )
    }

    private fun buildUpdatedAlert(
        previousEntry: ScheduleEntry,
        nextEntry: ScheduleEntry
    ): ScheduledAlert {
        return ScheduledAlert(
            "${nextEntry.key}|schedule-updated|${previousEntry.key}",
            "${nextEntry.city.uppercase(Locale.US)} DATES UPDATED",
            "${nextEntry.city} moved from ${formatDateRange(previousEntry.start, previousEntry.end)} to ${formatDateRange(nextEntry.start, nextEntry.end)}."
        )
    }

    private fun buildCancelledAlert(entry: ScheduleEntry): ScheduledAlert {
        return ScheduledAlert(
            "${entry.key}|trip-cancelled",
            "${entry.city.uppercase(Locale.US)} TRIP CANCELLED",
            "${entry.city} for ${formatDateRange(entry.start, entry.end)} was removed from the tour schedule."
        )
    }

    private fun buildChangeAlerts(
        previousEntries: List<ScheduleEntry>,
        currentEntries: List<ScheduleEntry>
    ): List<ScheduledAlert> {
        return buildList {
            val previousByCity = previousEntries.groupBy { it.normalizedCity }
            val currentByCity = currentEntries.groupBy { it.normalizedCity }
            // The linked set keeps the cities from the previous schedule first, then newly seen
            // ones, which fixes the order of the alerts.
            val cities = linkedSetOf<String>().apply {
                addAll(previousByCity.keys)
                addAll(currentByCity.keys)
            }

            cities.forEach { city ->
                val previousCityEntries = previousByCity[city].orEmpty()
                    .sortedWith(compareBy<ScheduleEntry> { it.start }.thenBy { it.end }.thenBy { it.city.lowercase(Locale.US) })
                val currentCityEntries = currentByCity[city].orEmpty()
                    .sortedWith(compareBy<ScheduleEntry> { it.start }.thenBy { it.end }.thenBy { it.city.lowercase(Locale.US) })
                val previousByKey = previousCityEntries.associateBy { it.key }
                val currentByKey = currentCityEntries.associateBy { it.key }
                // Entries are matched by key, so any change that alters the key shows up as one
                // removal plus one addition.
                val removedEntries = previousCityEntries.filterNot { previousEntry -> previousEntry.key in currentByKey }
                val addedEntries = currentCityEntries.filterNot { currentEntry -> currentEntry.key in previousByKey }
                // Removed and added entries are paired up as date changes; the rest are new or cancelled trips.
                val updateCount = minOf(removedEntries.size, addedEntries.size)

                // Pairs are made by index in date order. For one removed entry on Mar 1–3 and one
                // added on Mar 5–7, a single "moved" alert results. With two removed and one
                // added, the earlier removed entry is paired and the later one is reported as
                // cancelled.
                for (index in 0 until updateCount) {
                    add(
                        buildUpdatedAlert(
                            previousEntry = removedEntries[index],
                            nextEntry = addedEntries[index]
                        )
                    )
                }

                // Added entries left over after pairing are announced as new trips.
                addedEntries.drop(updateCount).forEach { addedEntry ->
                    add(buildAnnouncementAlert(addedEntry))
                }

                // Removed entries left over after pairing are reported as cancelled trips.
                removedEntries.drop(updateCount).forEach { removedEntry ->
                    add(buildCancelledAlert(removedEntry))
                }
            }
        }
    }
}
