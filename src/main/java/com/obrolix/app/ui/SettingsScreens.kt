package com.obrolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Settings: points, the magazine opt-out, the profile menu and the ways to the other pages. */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    LaunchedEffect(Unit) { vm.refreshSettings() }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .pullToRefresh(vm.profileBusy) { vm.refreshSettings() },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { SectionTitle("設定") }
        if (vm.username != null) {
            item { PointsItem(vm)(this) }
            item {
                val noMagazine = vm.profile?.noMagazine == true
                Row(
                    Modifier.fillMaxWidth().toggleable(
                        value = noMagazine,
                        enabled = vm.profile != null && !vm.settingsBusy,
                        role = Role.Switch,
                        onValueChange = { vm.saveNoMagazine(it) },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("メールマガジンを受け取らない", style = MaterialTheme.typography.bodyLarge)
                        Text("オンにするとお知らせメールの配信を停止します。", style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(checked = noMagazine, onCheckedChange = null, enabled = vm.profile != null && !vm.settingsBusy)
                }
            }
            vm.settingsMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.primary) } }
            item { ProfileMenuColumn(vm)(this) }
        } else {
            item { Text("ログインするとメールマガジンやポイントの設定を確認できます。") }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                ProfileMenuRow("運営からのお知らせ") { vm.navigate(AppRoute.Notices) }
                if (vm.username != null) {
                    ProfileMenuRow("機能のリクエスト") { vm.navigate(AppRoute.FeatureRequest) }
                    ProfileMenuRow("退会申請") { vm.navigate(AppRoute.Withdrawal) }
                }
            }
        }
    }
}

/** The operators' notices in the user's language. */
@Composable
fun NoticesScreen(vm: AppViewModel) {
    LaunchedEffect(Unit) { vm.loadNotices() }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .pullToRefresh(vm.noticesBusy) { vm.loadNotices() },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { SectionTitle("運営からのお知らせ") }
        if (vm.noticesBusy) item { LoadingRow("読み込み中…") }
        vm.noticesError?.let { item { ErrorText(it) } }
        if (!vm.noticesBusy && vm.notices.isEmpty()) item { Text("お知らせはありません。") }
        items(vm.notices) { n ->
            AppCard {
                Text(
                    n.translatedTitle?.takeIf { it.isNotBlank() } ?: n.title.orEmpty(),
                    fontWeight = FontWeight.Bold,
                    color = if (n.isMain == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(formatNotifiedOn(n.notifyOn), style = MaterialTheme.typography.labelSmall)
                (n.translatedBody?.takeIf { it.isNotEmpty() } ?: n.bodies.orEmpty()).forEach { MarkdownText(it) }
            }
        }
    }
}

@Composable
fun FeatureRequestScreen(vm: AppViewModel) {
    var content by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.requestMessage = null }
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionTitle("機能のリクエスト")
        if (vm.username == null) {
            Text("リクエストを送るにはログインしてください。")
        } else {
            Text("欲しい機能や改善してほしい点をお聞かせください。", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), label = { Text("リクエスト内容") }, minLines = 4)
            Button(
                onClick = { vm.sendFeatureRequest(content.trim()) { content = "" } },
                modifier = Modifier.fillMaxWidth(),
                enabled = content.isNotBlank() && !vm.requestBusy,
            ) { Text("送信する") }
        }
        if (vm.requestBusy) LoadingRow("送信中…")
        vm.requestMessage?.let { Text(it) }
    }
}

@Composable
fun WithdrawalScreen(vm: AppViewModel) {
    LaunchedEffect(Unit) {
        vm.requestMessage = null
        vm.withdrawalDone = false
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("退会申請")
        if (vm.username != null) {
            Text("退会を申請します。申請するとログアウトします。")
            Button(
                onClick = { vm.requestWithdrawal() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.requestBusy,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text("退会を申請する") }
        } else if (!vm.withdrawalDone) {
            Text("退会申請にはログインが必要です。")
        }
        if (vm.requestBusy) LoadingRow("送信中…")
        vm.requestMessage?.let { Text(it) }
    }
}
