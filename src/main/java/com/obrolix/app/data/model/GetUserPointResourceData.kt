/*
 * Wraps a single optional UserPointResource, which is null unless one is supplied.
 */
package com.obrolix.app.data.model

data class GetUserPointResourceData(
    val getUserPointResource: UserPointResource? = null
)
