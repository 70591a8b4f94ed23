/*
 * Holds an optional list of TranslatedNtfFromMng values, defaulting to null.
 */
package com.obrolix.app.data.model

data class ListTranslatedNtfsFromMngData(
    val listTranslatedNtfsFromMng: List<TranslatedNtfFromMng>? = null
)
