package com.obrolix.app.data.model

// 申请提现
data class CreateWithdrawalRequestData(
    val createWithdrawalRequest: WithdrawalRequestResult? = null
)
