/*
 * An alert's key, notification title and body, and optional log key.
 */
package com.soldedex.hvhwebapp

internal data class ScheduledAlert(
    val key: String,
    val title: String,
    val body: String,
    val logKey: String? = null
)
