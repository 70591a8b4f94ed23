/*
 * Carries a notification's title and body lines beside a translated title and body list, all
 * optional.
 */
package com.obrolix.app.data.model

data class TranslatedNtfFromMng(
    val type: String? = null,
    val title: String? = null,
    val bodies: List<String>? = null,
    val notifyOn: String? = null,
    val isMain: Boolean? = null,
    val translatedTitle: String? = null,
    val translatedBody: List<String>? = null
)
