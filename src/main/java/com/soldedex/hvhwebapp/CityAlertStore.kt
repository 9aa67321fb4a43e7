/*
 * Persists city-alert state in one private SharedPreferences file under three JSON string keys:
 * the user's alert settings, a log object and a schedule snapshot. Each reader falls back to null
 * or an empty value when its key is absent or its JSON can't be parsed, so callers never see a
 * parse error. Writes use apply(), which stores asynchronously.
 */
package com.soldedex.hvhwebapp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object CityAlertStore {
    /**
     * Writes only the settings key; the log and snapshot stay as they were.
     */
    fun save(context: Context, prefs: NativeAlertPrefs) {
        val payload = JSONObject()
            .put("enabled", prefs.enabled)
            .put("cities", JSONArray(prefs.cities))
            .put("otherCities", JSONArray(prefs.otherCities))
        context.getSharedPreferences(ALERT_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ALERT_PREFS_PAYLOAD, payload.toString())
            .apply()
    }

    /**
     * Drops all three keys in one edit, so a later read returns null, an empty log and an empty
     * snapshot.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(ALERT_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(ALERT_PREFS_PAYLOAD)
            .remove(ALERT_PREFS_LOG)
            .remove(ALERT_PREFS_SNAPSHOT)
            .apply()
    }

    /**
     * Null means nothing was saved or the JSON is unreadable; a missing enabled flag reads as
     * false and missing city arrays as empty lists.
     */
    fun read(context: Context): NativeAlertPrefs? {
        val raw = context.getSharedPreferences(ALERT_PREFS, Context.MODE_PRIVATE)
            .getString(ALERT_PREFS_PAYLOAD, null)
            ?: return null
        return try {
            val payload = JSONObject(raw)
            NativeAlertPrefs(
                enabled = payload.optBoolean("enabled", false),
                cities = toStringList(payload.optJSONArray("cities")),
                otherCities = toStringList(payload.optJSONArray("otherCities"))
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * An absent or corrupt log comes back as a fresh empty object.
     */
    fun readLog(context: Context): JSONObject {
        val raw = context.getSharedPreferences(ALERT_PREFS, Context.MODE_PRIVATE)
            .getString(ALERT_PREFS_LOG, null)
            ?: return JSONObject()
        return try {
            JSONObject(raw)
        } catch (_: Throwable) {
            JSONObject()
        }
    }

    fun writeLog(context: Context, log: JSONObject) {
        context.getSharedPreferences(ALERT_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ALERT_PREFS_LOG, log.toString())
            .apply()
    }

    /**
     * Entries without a parseable start and end date, or with a blank city, are skipped one by
     * one, while an unreadable array gives an empty list.
     */
    fun readSnapshot(context: Context): List<ScheduleEntry> {
        val raw = context.getSharedPreferences(ALERT_PREFS, Context.MODE_PRIVATE)
            .getString(ALERT_PREFS_SNAPSHOT, null)
            ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val city = item.optString("city", "").trim()
                    val start = parseDate(item.optString("start", "").trim()) ?: continue
                    val end = parseDate(item.optString("end", "").trim()) ?: continue
                    if (city.isBlank()) continue
                    add(ScheduleEntry(city, start, end))
                }
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Dates are stored via LocalDate.toString, the ISO form that parseDate reads back.
     */
    fun writeSnapshot(context: Context, entries: List<ScheduleEntry>) {
        val arr = JSONArray()
        entries.forEach { entry ->
            arr.put(
                JSONObject()
                    .put("city", entry.city)
                    .put("start", entry.start.toString())
                    .put("end", entry.end.toString())
            )
        }
        context.getSharedPreferences(ALERT_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ALERT_PREFS_SNAPSHOT, arr.toString())
            .apply()
    }

    /**
     * Trims each element and drops empty ones; optString turns non-string elements into their
     * text.
     */
    private fun toStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val raw = arr.optString(i, "").trim()
            if (raw.isNotEmpty()) out += raw
        }
        return out
    }
}
