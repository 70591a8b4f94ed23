package com.obrolix.app.data.model

// 获取论坛某一版块的所有子版块（通过 getBbsChannelsByParent 查询字段解析）
data class GetBbsChannelsByParentData(
    val getBbsChannelsByParent: BbsChannelList? = null
)
