package com.obrolix.app.ui

/** 旅单下一页（按 plansOrderBy） */
internal suspend fun AppViewModel.fetchMorePlansPage(next: Int) =
    repo.listPublishedTripPlansPage(next, plansOrderBy)
