package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsChannel

/** A top-level BBS channel with its child channels. */
data class BbsTopChannel(val channel: BbsChannel, val children: List<BbsChannel>)
