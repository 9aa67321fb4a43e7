/*
 * Alert settings from the page: an enabled flag and two city lists.
 */
package com.soldedex.hvhwebapp

data class NativeAlertPrefs(
    val enabled: Boolean,
    val cities: List<String>,
    val otherCities: List<String>
)
