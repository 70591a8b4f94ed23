package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsTopic

// Default per-item lambda: yields null for every topic
internal object TopicItemsDefaultContentType : Function1<BbsTopic, Any?> {
    /**
     * The topic is ignored, so the result never depends on list contents.
     */
    override fun invoke(item: BbsTopic): Any? = null
}
