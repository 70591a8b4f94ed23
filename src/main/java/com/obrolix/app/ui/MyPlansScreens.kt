/*
 * Shows two Compose lists built from view-model state: the plans the user liked and the plans the
 * user commented on. Each screen starts its load when it enters composition and loads again on
 * pull-to-refresh. It then shows a header card, a spinner while busy, any error, an empty-state
 * card and one clickable card per entry. A liked card opens its plan by id through the view model.
 * A commented card navigates to a trip-detail route built from the comment's owner name and plan
 * id.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun LikedPlansScreen(vm: AppViewModel) {
    // Keyed on Unit, so the load runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { vm.loadLikedPlans() }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .pullToRefresh(vm.likedPlansBusy) { vm.loadLikedPlans() },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { AppCard { Text("喜欢的计划", style = MaterialTheme.typography.titleLarge) } }
        // The spinner and error rows sit above any items already loaded, so stale entries stay
        // visible during a reload.
        if (vm.likedPlansBusy) { item { AppCard { CircularProgressIndicator() } } }
        vm.likedPlansError?.let { item { ErrorText(it) } }
        // All three checks are needed so the empty-state card neither appears mid-load nor hides
        // behind an error.
        if (!vm.likedPlansBusy && vm.likedPlans.isEmpty() && vm.likedPlansError == null) {
            item { AppCard { Text("还没有喜欢的计划", style = MaterialTheme.typography.bodyMedium) } }
        }
        items(vm.likedPlans) { resolved ->
            val title = displayText(resolved.plan.tripName ?: resolved.plan.dayName, "喜欢的计划")
            val status = displayText(resolved.plan.status, "好评")
            // A blank description yields no row; any other is cut to 80 characters before the
            // 3-line ellipsis limit.
            val desc = resolved.plan.desc?.takeIf { it.isNotBlank() }?.take(80)
            // A blank id makes the click do nothing instead of calling openLikedPlan.
            AppCard(onClick = { resolved.plan.id.takeIf { it.isNotBlank() }?.let(vm::openLikedPlan) }) {
                LimitedText(title, style = MaterialTheme.typography.titleMedium, maxLines = 2)
                Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                desc?.let { LimitedText(it, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

@Composable
fun CommentedPlansScreen(vm: AppViewModel) {
    LaunchedEffect(Unit) { vm.loadCommentedPlans() }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .pullToRefresh(vm.commentedPlansBusy) { vm.loadCommentedPlans() },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { AppCard { Text("参与的计划", style = MaterialTheme.typography.titleLarge) } }
        if (vm.commentedPlansBusy) { item { AppCard { CircularProgressIndicator() } } }
        vm.commentedPlansError?.let { item { ErrorText(it) } }
        if (!vm.commentedPlansBusy && vm.commentedPlans.isEmpty() && vm.commentedPlansError == null) {
            item { AppCard { Text("还没有参与的计划", style = MaterialTheme.typography.bodyMedium) } }
        }
        items(vm.commentedPlans) { resolved ->
            val title = displayText(resolved.plan.tripName ?: resolved.plan.dayName, "参与的计划")
            // activityName is used only when the plan status is null.
            val subtitle = displayText(resolved.plan.status ?: resolved.activityName, "参与计划")
            val desc = resolved.plan.desc?.takeIf { it.isNotBlank() }
            // Produces no row when the comment is missing or the field is blank; otherwise the
            // field is cut to 60 characters behind the label.
            val abnormal = resolved.comment?.activityabnormal?.takeIf { it.isNotBlank() }?.let { "异常：${it.take(60)}" }
            val score = resolved.comment?.userscore?.takeIf { it.isNotBlank() }?.let { "评分 $it" }
            // A null comment makes the click a no-op; a null owner or plan id becomes an empty
            // string, so the route is still built.
            AppCard(onClick = {
                resolved.comment?.let { comment ->
                    vm.navigate(AppRoute.TripDetail(comment.ownername.orEmpty(), comment.tripPlanID.orEmpty()))
                }
            }) {
                LimitedText(title, style = MaterialTheme.typography.titleMedium, maxLines = 2)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Unlike the liked list, the description is not cut by characters, only limited to
                // 2 lines.
                desc?.let { LimitedText(it, style = MaterialTheme.typography.bodySmall, maxLines = 2) }
                abnormal?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                score?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
}
