/*
 * Renders the home feed as one LazyColumn that switches between four plan sources: search results,
 * recommendations, the user's own plans and the default timeline. A non-blank vm.searchQuery takes
 * priority, and otherwise vm.plansOrderBy picks the source. Each source has its own plans, error
 * and busy values, chosen once per recomposition and then used by every item. The view model holds
 * the scroll position, query and paging state, so the screen can be rebuilt without losing them.
 * Local state covers only the unsubmitted text, the selected search type and the prefecture
 * dialog.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrolix.app.R

/**
 * Fifty entries: Hokkaido as four subregions, then the other 46 prefectures in the order the
 * picker shows them. Each string is passed verbatim as the search query, so editing one changes
 * what is searched for.
 */
private val PREFECTURES = listOf(
    "道北(北海道)", "道東(北海道)", "道央(北海道)", "道南(北海道)",
    "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県",
    "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県",
    "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県",
    "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県",
    "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県",
    "鳥取県", "島根県", "岡山県", "広島県", "山口県",
    "徳島県", "香川県", "愛媛県", "高知県",
    "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県",
)

@Composable
fun HomeScreen(vm: AppViewModel) {
    // Restores the position that the snapshotFlow effect below keeps saving into vm, so returning
    // to this screen lands on the same item and offset.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = vm.homeScrollIndex,
        initialFirstVisibleItemScrollOffset = vm.homeScrollOffset,
    )
    // Seeded from vm only on first composition; typing changes this copy alone until the search
    // button sends it to vm.searchPlans.
    var queryInput by remember { mutableStateOf(vm.searchQuery) }
    // Never re-read from vm after the first composition, so the highlighted type can differ from
    // the one vm last searched with.
    var searchType by remember { mutableStateOf(vm.searchType) }
    var showPrefecturePicker by remember { mutableStateOf(false) }

    // Overwrites any unsubmitted typing whenever vm.searchQuery changes, which keeps the field in
    // step with searches started elsewhere, such as the prefecture picker.
    LaunchedEffect(vm.searchQuery) { queryInput = vm.searchQuery }

    // A blank query means no search is active, so a query of only spaces falls through to the
    // tab-based sources.
    val isSearch = vm.searchQuery.isNotBlank()
    val isRecommend = vm.plansOrderBy == "recommend"
    val isMyTab = vm.plansOrderBy == "my"
    // The branch order sets precedence: an active search hides the recommend, my and timeline
    // lists even when plansOrderBy names one of them.
    val displayPlans = when {
        isSearch -> vm.searchResults
        isRecommend -> vm.recommendPlans
        isMyTab -> vm.myTabPlans
        else -> vm.plans
    }
    val displayError = when {
        isSearch -> vm.searchError
        isRecommend -> vm.recommendError
        isMyTab -> vm.myTabError
        else -> vm.plansError.takeIf { vm.plans.isEmpty() }
    }
    val isBusy = when {
        isSearch -> vm.searchBusy
        isRecommend -> vm.recommendBusy
        isMyTab -> vm.myTabBusy
        else -> vm.plansBusy
    }

    // スクロール位置を vm に保存
    LaunchedEffect(listState) {
        // Emits on every scroll change. The pair keeps item index and pixel offset together, so vm
        // always receives a matched position.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset) -> vm.saveHomeScroll(index, offset) }
    }

    fun submitSearch() { vm.searchPlans(queryInput, searchType) }

    // マイタブが選択され、ログイン済みならプラン一覧を自動で取得
    LaunchedEffect(isMyTab, vm.username) {
        // Runs when entering the my tab or when the username changes; with no user logged in
        // nothing is fetched and the empty-state text below appears.
        if (isMyTab && vm.username != null) vm.loadMyTabPlans()
    }

    // 無限スクロール: 残り5件で次ページ取得
    LaunchedEffect(listState, isSearch, isRecommend, isMyTab) {
        // Paging applies only to the timeline. Because the mode flags are keys, switching back to
        // the timeline restarts this effect and resumes collection.
        if (isSearch || isRecommend || isMyTab) return@LaunchedEffect
        snapshotFlow {
            // Uses -1 when nothing is laid out, so the comparison below still gets a number.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            Pair(last, listState.layoutInfo.totalItemsCount)
        }.collect { (lastVisible, total) ->
            if (lastVisible < total - 5) return@collect
            // Reveals one more page already held in vm by raising displayPage; only after
            // displayPage reaches plansTotalPages does it ask vm for a new page.
            if (vm.displayPage < vm.plansTotalPages) {
                vm.displayPage++
            } else {
                vm.loadMoreNextPage()
            }
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .pullToRefresh(isBusy) { vm.refreshHome() },
        state = listState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text(stringResource(R.string.home_hero_title), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        }
        item {
            Text(
                stringResource(R.string.home_hero_subtitle),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // タイムライン/マイタブ 切替
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { vm.resetToTimeline() },
                    enabled = isMyTab || isRecommend,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.home_tab_timeline), maxLines = 1) }
                OutlinedButton(
                    onClick = { vm.loadMyTab() },
                    enabled = vm.username != null && (!isMyTab || isRecommend),
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.home_tab_my), maxLines = 1) }
            }
        }

        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    "KEYWORD" to stringResource(R.string.search_type_keyword),
                    "PREFECTURE" to stringResource(R.string.search_type_prefecture),
                    "TAG" to stringResource(R.string.search_type_tag),
                    "USER" to stringResource(R.string.search_type_user),
                ).forEach { (value, label) ->
                    OutlinedButton(
                        onClick = {
                            if (value == "PREFECTURE") {
                                // Prefecture does not become the selected type; it opens the
                                // picker, whose choice searches straight away.
                                showPrefecturePicker = true
                            } else {
                                searchType = value
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = if (searchType == value) {
                            ButtonDefaults.outlinedButtonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                            )
                        } else {
                            ButtonDefaults.outlinedButtonColors()
                        },
                    ) { Text(label, maxLines = 1) }
                }
            }
        }

        item {
            // The hint depends on whether vm allows keyword editing; when it does, the current
            // keyword is inserted into the hint text.
            val searchHint = if (vm.plansSearchKeywordEditable) {
                stringResource(R.string.home_search_hint_named, vm.plansSearchKeyword)
            } else {
                stringResource(R.string.home_search_hint_preset)
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = queryInput,
                    onValueChange = { queryInput = it },
                    label = { Text(searchHint) },
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(onClick = { submitSearch() }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.common_search))
                }
            }
        }
        if (isSearch) {
            item {
                // Clears the local text first so the field empties at once, whatever
                // vm.clearSearch does to searchQuery.
                TextButton(onClick = { queryInput = ""; vm.clearSearch() }) {
                    Text(stringResource(R.string.home_search_clear))
                }
            }
        }

        // The creation, bookmark, notification and settings shortcuts appear only for a logged-in
        // user.
        if (vm.username != null) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.home_my_features), style = MaterialTheme.typography.labelLarge)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { vm.openCreate() }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.home_create_plan), maxLines = 1) }
                        OutlinedButton(onClick = { vm.selectTab("bookmarks") }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.home_bookmark_list), maxLines = 1) }
                        // Switches the tab before loading, so the notifications screen is already
                        // selected when the request starts.
                        OutlinedButton(onClick = { vm.selectTab("notifications"); vm.loadNotifications() }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.home_notification_list), maxLines = 1) }
                        OutlinedButton(onClick = { vm.selectTab("settings"); vm.refreshSettings() }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.home_settings), maxLines = 1) }
                    }
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        when {
                            isSearch -> stringResource(R.string.home_search_results)
                            isRecommend -> stringResource(R.string.home_recommend_plans)
                            isMyTab -> stringResource(R.string.home_my_plans)
                            else -> "プラン"
                        },
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.weight(1f),
                    )
                    if (isSearch) {
                        // Unlike the clear button above, this leaves queryInput as it is; the
                        // field only empties if clearSearch changes vm.searchQuery and the sync
                        // effect runs.
                        TextButton(onClick = { vm.clearSearch() }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp), modifier = Modifier.defaultMinSize(minHeight = 30.dp)) {
                            Text(stringResource(R.string.home_back_timeline), maxLines = 1, softWrap = false)
                        }
                    }
                }
                Text(
                    when {
                        isSearch -> "表記順: 作成日時/次点 ➜ 人気順位/降順"
                        isRecommend -> "表記順: 人気順位/降順 ➜ ユーザートークン/逆順"
                        isMyTab -> "表記順: 作成日時/降順 ➜ 人気順位/降順"
                        else -> "表記順: ${vm.plansOrderBy}/${if (vm.plansOrderAsc) "昇順" else "降順"} ➜ ${vm.plansSecondOrder}/${if (vm.plansSecondAsc) "昇順" else "降順"}"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        if (displayError != null) item { Text(displayError, color = MaterialTheme.colorScheme.error) }
        // Search and recommend show a spinner whenever they are busy. The my tab and timeline show
        // one only while their list is empty, so a refresh keeps existing plans visible.
        if (isSearch && vm.searchBusy) {
            item { Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(32.dp)) } }
        } else if (isRecommend && vm.recommendBusy) {
            item { Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(32.dp)) } }
        } else if (isMyTab && vm.myTabBusy && vm.myTabPlans.isEmpty()) {
            item { Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(32.dp)) } }
        } else if (!isSearch && !isRecommend && !isMyTab && vm.plansBusy && vm.plans.isEmpty()) {
            item { Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(32.dp)) } }
        }
        // The empty message is shown only after loading has finished without an error, so it never
        // appears alongside the spinner or the error text.
        if (isMyTab && !vm.myTabBusy && vm.myTabPlans.isEmpty() && vm.myTabError == null) {
            item { Text(stringResource(R.string.home_my_empty)) }
        }
        if (isSearch && !vm.searchBusy && vm.searchResults.isEmpty() && vm.searchError == null) {
            item { Text(stringResource(R.string.home_search_empty)) }
        }

        // All four sources share the same row composable; only the list passed in changes with the
        // mode.
        items(displayPlans) { plan -> HomePlanItem(plan, vm) }

        // A smaller footer spinner for the timeline while a further page is fetched, separate from
        // the full-list spinner above.
        if (!isSearch && !isRecommend && !isMyTab && vm.plansLoadingMore) {
            item { Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(28.dp)) } }
        }
        // The end-of-list text is shown only after vm reports no more pages and at least one plan
        // is loaded.
        if (!isSearch && !isRecommend && !isMyTab && !vm.plansHasMore && vm.plans.isNotEmpty()) {
            item { Text("これ以上プランはありません", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }

    // 都道府県選択ダイアログ
    if (showPrefecturePicker) {
        AlertDialog(
            onDismissRequest = { showPrefecturePicker = false },
            title = { Text(stringResource(R.string.home_prefecture_select)) },
            text = {
                Column(modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    PREFECTURES.forEach { pref ->
                        Text(
                            text = pref,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Searches directly with the chosen name and the fixed
                                    // "PREFECTURE" type, without using queryInput or searchType,
                                    // then closes the dialog.
                                    vm.searchPlans(pref, "PREFECTURE")
                                    showPrefecturePicker = false
                                }
                                .padding(vertical = 10.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showPrefecturePicker = false }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}
