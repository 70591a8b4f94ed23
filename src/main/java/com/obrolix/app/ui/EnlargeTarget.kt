package com.obrolix.app.ui

/** A set of photo ids to show enlarged, with an optional title. */
internal data class EnlargeTarget(val title: String?, val photoIDs: List<String>)
