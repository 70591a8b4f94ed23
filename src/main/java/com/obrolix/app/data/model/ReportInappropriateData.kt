/*
 * Carries a single nullable Boolean outcome, which is null by default when absent.
 */
package com.obrolix.app.data.model

data class ReportInappropriateData(
    val reportInappropriate: Boolean? = null
)
