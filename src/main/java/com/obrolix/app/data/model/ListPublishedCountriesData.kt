/*
 * Wraps an optional list of plain strings, null by default rather than empty.
 */
package com.obrolix.app.data.model

data class ListPublishedCountriesData(
    val listPublishedCountries: List<String>? = null
)
