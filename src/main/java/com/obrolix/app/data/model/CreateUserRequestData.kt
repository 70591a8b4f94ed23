package com.obrolix.app.data.model

// 创建用户请求的结果
data class CreateUserRequestData(
    val createUserRequest: UserRequestResult? = null
)
