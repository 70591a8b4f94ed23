package com.obrolix.app.ui

/** A spot id with its name. */
internal data class FlatSpot(val spotId: String, val name: String)
