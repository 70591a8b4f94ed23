package com.obrolix.app.ui

/** 旅单第 1 页（按 plansOrderBy） */
internal suspend fun AppViewModel.fetchFirstPlansPage() =
    repo.listPublishedTripPlansPage(1, plansOrderBy)
