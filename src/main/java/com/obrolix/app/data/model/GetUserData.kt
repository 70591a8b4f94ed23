package com.obrolix.app.data.model

// 获取用户信息
data class GetUserData(
    val getUser: UserProfile? = null
)
