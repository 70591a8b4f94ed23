/*
 * Wraps the BBS topic list builder as a function of LazyListScope, so it can serve as a lazy
 * list's content lambda.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class BbsTopicListContent(
    private val vm: AppViewModel,
    private val topic: AppRoute.BbsTopic,
    private val listState: MutableState<BbsListState>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val refreshState: MutableState<Boolean>,
    private val pageState: MutableState<Int>
) : Function1<LazyListScope, Unit> {
    /**
     * Passes the view model, the route and all five states through unchanged; this class holds no
     * state of its own.
     */
    override fun invoke(scope: LazyListScope) = scope.buildBbsLazyList(
        vm, topic, listState, loadingState, errorState, refreshState, pageState
    )
}
