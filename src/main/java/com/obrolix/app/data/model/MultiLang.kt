package com.obrolix.app.data.model

// 多语言
data class MultiLang(
    val language: String? = null,
    val value:String? = null
)
