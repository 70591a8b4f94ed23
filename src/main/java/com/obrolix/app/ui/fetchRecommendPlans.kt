package com.obrolix.app.ui

/** 「おすすめ」分类的旅单（其余参数用默认值） */
private suspend fun AppViewModel.fetchRecommendPlans() =
    repo.listCategorizedTripPlans("おすすめ")
