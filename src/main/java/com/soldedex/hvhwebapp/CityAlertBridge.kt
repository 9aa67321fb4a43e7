/*
 * Exposes three methods to WebView JavaScript: save alert settings, clear them, and post a test
 * notification. saveCities parses the page's JSON and stores it through CityAlertStore. Only after
 * that does it schedule the periodic poll and queue an immediate run, so the worker reads the new
 * settings.
 */
package com.soldedex.hvhwebapp

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

class CityAlertBridge(private val context: Context) {

    @JavascriptInterface
    fun saveCities(json: String?) {
        // Null or malformed JSON makes the method return silently, and stored settings and
        // scheduled work stay as they were.
        val payload = try {
            JSONObject(json ?: "")
        } catch (_: Throwable) {
            null
        } ?: return

        val prefs = NativeAlertPrefs(
            enabled = payload.optBoolean("enabled", false),
            cities = toStringList(payload.optJSONArray("cities")),
            otherCities = toStringList(payload.optJSONArray("otherCities"))
        )
        CityAlertStore.save(context, prefs)
        CityAlertScheduler.ensureScheduled(context)
        CityAlertScheduler.runNow(context)
    }

    @JavascriptInterface
    fun clearCities() {
        CityAlertStore.clear(context)
    }

    @JavascriptInterface
    fun sendTestAlert(title: String?, body: String?) {
        // A null or blank title falls back to a fixed default, while the body may end up empty.
        val safeTitle = title?.trim().orEmpty().ifEmpty { "COMING TO PARIS" }
        val safeBody = body?.trim().orEmpty()
        CityAlertNotifier.show(context, safeTitle, safeBody)
    }

    /**
     * Trims each item and drops the ones left empty, so ["Paris", "  ", " Rome"] gives [Paris,
     * Rome]. A missing array gives an empty list.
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
