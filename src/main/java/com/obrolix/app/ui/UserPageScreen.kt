/*
 * Renders a user's page entirely from state held by AppViewModel. Opening the screen asks the view
 * model to load the user named in the route, then reads back the loaded profile, statistics,
 * public trip plans, busy flag and error, and redraws as they change. The header, SNS text,
 * statistics card and plan list appear only once a user is loaded. Tapping a plan card navigates
 * to its trip detail, and pull-to-refresh reloads through the same view-model call with false as
 * its second argument.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrolix.app.data.model.UserProfile

/** ユーザーページ。 */
@Composable
fun UserPageScreen(vm: AppViewModel, route: AppRoute.UserPage) {
    // Keyed on route, so the load runs when the screen enters composition or the route changes,
    // not on every recomposition.
    LaunchedEffect(route) { vm.openUserPage(route.username) }
    val user = vm.userPageUser
    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .pullToRefresh(vm.userPageBusy) { vm.openUserPage(route.username, false) },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The loading row and error text render whether or not a user is loaded, above the
        // profile.
        if (vm.userPageBusy) LoadingRow("ユーザー情報を読み込み中…")
        vm.userPageError?.let { ErrorText(it) }
        if (user != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only an explicit true shows the image; null is treated like false.
                if (user.hasProfileImage == true) {
                    S3Image(vm, "profile", user.identityID, user.username, Modifier.clip(CircleShape).size(64.dp))
                }
                Column {
                    // Falls back from a blank display name to the username, then to an empty
                    // string; e.g. displayName " " with username "taro" shows "taro".
                    Text(user.displayName?.takeIf { it.isNotBlank() } ?: user.username ?: "",
                        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // A blank introduction adds no row at all.
                    user.introduction?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            userSnsLinks(user)?.let { sns ->
                Text(sns, style = MaterialTheme.typography.bodySmall)
            }

            // 統計情報
            StatisticsCard(vm)

            Text("公開旅程", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (vm.userPagePlans.isEmpty()) {
                Text("公開している旅程はありません。", style = MaterialTheme.typography.bodySmall)
            }
            vm.userPagePlans.forEach { p ->
                Card(modifier = Modifier.fillMaxWidth().clickable {
                    // A plan without a username falls back to the route's username, and a missing
                    // plan ID becomes an empty string.
                    vm.navigate(AppRoute.TripDetail(
                        p.username ?: route.username,
                        p.tripPlanID ?: "", p.accessCode))
                }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(p.tripPlanName ?: "(無題の旅程)", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        // Tags ["sea", "summer"] become "#sea #summer"; an empty list joins to "",
                        // which takeIf drops, so no tag row is drawn.
                        p.tripPlanTags?.joinToString(" ") { "#$it" }?.takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.labelSmall)
                        }
                        // Missing like and quote counts display as 0.
                        Text("いいね ${p.likedCount ?: 0}  引用 ${p.quotedCount ?: 0}",
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/** ユーザー統計情報カード。 */
@Composable
private fun StatisticsCard(model: AppViewModel) {
    // Returns before drawing anything, so the whole card is absent until statistics are loaded.
    val stats = model.userPageStatistics ?: return
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("統計情報", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            StatRow("作成した旅程", stats.createdTripPlansCount)
            StatRow("宿泊数", stats.stayedNightsCount)
            StatRow("いいねした旅程", stats.likedTripPlansCount)
            StatRow("引用した旅程", stats.quotedTripPlansCount)
            StatRow("コメント数", stats.commentsCount)
            StatRow("獲得ポイント", stats.gainedTotalPoints)
            // The divider comes after the last row, closing off the card's contents.
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        }
    }
}

@Composable
private fun StatRow(label: String, value: Int?) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        // A null statistic is shown as 0, so it looks the same as a real zero.
        Text((value ?: 0).toString(), style = MaterialTheme.typography.bodySmall)
    }
}

/** ユーザーのSNSリンクを整形。値のあるものだけ。 */
private fun userSnsLinks(user: UserProfile): String? {
    // Lines follow this fixed platform order, and a link that is null or blank adds no line.
    val lines = buildList {
        if (!user.linkToTwitter.isNullOrBlank()) add("X: ${user.linkToTwitter}")
        if (!user.linkToFacebook.isNullOrBlank()) add("Facebook: ${user.linkToFacebook}")
        if (!user.linkToInstagram.isNullOrBlank()) add("Instagram: ${user.linkToInstagram}")
        if (!user.linkToTikTok.isNullOrBlank()) add("TikTok: ${user.linkToTikTok}")
        if (!user.linkToYouTube.isNullOrBlank()) add("YouTube: ${user.linkToYouTube}")
        if (!user.linkToNicoVideo.isNullOrBlank()) add("ニコ動: ${user.linkToNicoVideo}")
        if (!user.linkToHomepage.isNullOrBlank()) add("HP: ${user.linkToHomepage}")
    }
    // With no lines the joined text is empty, so null is returned and the caller draws no SNS
    // text.
    return lines.joinToString("\n").takeIf { it.isNotBlank() }
}
