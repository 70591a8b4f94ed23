package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsChannel

// Default per-item lambda: yields null for every channel
internal object ChannelItemsDefaultContentType : Function1<BbsChannel, Any?> {
    /**
     * The channel is ignored, so the result never depends on list contents.
     */
    override fun invoke(item: BbsChannel): Any? = null
}
