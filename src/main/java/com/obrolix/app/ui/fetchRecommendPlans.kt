package com.obrolix.app.ui

/** 「おすすめ」分类的旅单（其余参数用默认值） */
internal suspend fun AppViewModel.fetchRecommendPlans() =
    repo.listCategorizedTripPlans("おすすめ")
