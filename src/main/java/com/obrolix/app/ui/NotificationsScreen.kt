/*
 * Shows the signed-in user's notifications as a scrolling list of cards, where each card's icon,
 * colour, wording and tap action come from the notification's type string. NotificationsScreen
 * reads the view model's notifications, busy flag, error and username, and refreshes through
 * pull-to-refresh or a button. NotificationCard chooses a navigation action per type and leaves
 * text and styling to small helper functions. Those helpers fall back to placeholder wording when
 * fields are blank. formatNotifiedOn turns an offset timestamp into local time for display.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrolix.app.data.model.AppNotification
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun NotificationsScreen(vm: AppViewModel) {
    // Keyed on Unit, so these two calls run once, in this order, when the screen enters
    // composition, and not on every recomposition.
    LaunchedEffect(Unit) {
        vm.loadNotifications()
        vm.markNotificationsRead()
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .pullToRefresh(
                isRefreshing = vm.notificationsBusy,
                onRefresh = { vm.loadNotifications() }
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { SectionTitle("通知") }
        // The spinner is added above any notifications that are already loaded, so old items stay
        // visible during a refresh.
        if (vm.notificationsBusy) {
            item { CircularProgressIndicator(modifier = Modifier.size(24.dp)) }
        }
        // Any error is shown before the login check, so a signed-out user can still see it.
        vm.notificationsError?.let { err ->
            item { ErrorText(err) }
        }
        if (vm.username == null) {
            item { Text("ログインすると「いいね」や引用の通知が届きます。") }
            // Returning from the builder stops adding items, so a signed-out user gets no list and
            // no reload button.
            return@LazyColumn
        }
        // Checking the busy flag keeps the empty message from appearing during the first load,
        // before any data has arrived.
        if (!vm.notificationsBusy && vm.notifications.isEmpty()) {
            item { Text("通知はまだありません。") }
        }
        items(vm.notifications) { notification ->
            NotificationCard(notification, vm)
        }
        // The button is disabled while busy so that reloads cannot overlap.
        item {
            Button(
                onClick = { vm.loadNotifications() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.notificationsBusy
            ) {
                Text("通知を再読み込み")
            }
        }
    }
}

@Composable
private fun NotificationCard(n: AppNotification, vm: AppViewModel) {
    // A null result means the card gets no click handler. Types other than comment, like, quote
    // and bbs are never tappable.
    val openTarget: (() -> Unit)? = when (n.type) {
        "comment" -> {
            // fromTripPlanID holds "username:tripPlanID"
            val parts = n.fromTripPlanID?.split(":")
            // Splitting "alice:42" gives username "alice" and id "42". A value with no colon, or
            // with a blank part, leaves one of them null and so no action. Text after a second
            // colon is ignored.
            val username = parts?.getOrNull(0)?.takeIf { it.isNotBlank() }
            val tripPlanId = parts?.getOrNull(1)?.takeIf { it.isNotBlank() }
            if (username != null && tripPlanId != null) {
                {
                    vm.navigate(AppRoute.TripDetail(username, tripPlanId))
                }
            } else {
                null
            }
        }
        "like", "quote" -> {
            // Like and quote notifications carry the target trip in their own fields instead of
            // the combined string.
            val username = n.username?.takeIf { it.isNotBlank() }
            val tripPlanId = n.tripPlanID?.takeIf { it.isNotBlank() }
            if (username != null && tripPlanId != null) {
                {
                    vm.navigate(AppRoute.TripDetail(username, tripPlanId))
                }
            } else {
                null
            }
        }
        "bbs" -> {
            // Uses the same "username:tripPlanID" layout as comments, but opens the board topic. A
            // missing trip name is passed as an empty string.
            val parts = n.fromTripPlanID?.split(":")
            val username = parts?.getOrNull(0)?.takeIf { it.isNotBlank() }
            val tripPlanId = parts?.getOrNull(1)?.takeIf { it.isNotBlank() }
            if (username != null && tripPlanId != null) {
                {
                    vm.openBbsTopicFromNotification(
                        username = username,
                        tripPlanId = tripPlanId,
                        tripName = n.fromTripPlanName.orEmpty()
                    )
                }
            } else {
                null
            }
        }
        else -> null
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                openTarget?.let {
                    // The clickable modifier is attached only when there is a target, so cards
                    // that cannot be opened show no ripple.
                    Modifier.clickable { it() }
                } ?: Modifier
            )
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A circular badge whose background colour and icon both come from the type.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(notificationColor(n.type)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = notificationIcon(n.type),
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(18.dp)
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = notificationTitle(n),
                    style = MaterialTheme.typography.labelMedium,
                    color = notificationColor(n.type),
                    fontWeight = FontWeight.SemiBold
                )
                Text(notificationBody(n), style = MaterialTheme.typography.bodyMedium)
                // Only quote notifications produce detail text, so other types skip this line.
                val detail = notificationDetail(n)
                if (detail.isNotBlank()) {
                    Text(
                        text = detail,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Shows an empty string when the timestamp is missing, or the raw text when it
                // cannot be parsed.
                Text(formatNotifiedOn(n.notifiedOn), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Unknown or null types get the generic title.
 */
private fun notificationTitle(n: AppNotification): String = when (n.type) {
    "like" -> "いいね"
    "quote" -> "引用"
    "comment" -> "コメント"
    "bbs" -> "掲示板"
    else -> "通知"
}

private fun notificationBody(n: AppNotification): String {
    val from = notificationFrom(n)
    // Prefers this trip's name, then the source trip's name, then a generic word, so the sentence
    // never has empty brackets.
    val tripName = n.tripPlanName?.takeIf { it.isNotBlank() }
        ?: n.fromTripPlanName?.takeIf { it.isNotBlank() }
        ?: "旅程"
    return when (n.type) {
        "like" -> "$from さんが「$tripName」にいいねしました。"
        "quote" -> {
            // For quotes, the body names the trip that was quoted (fromTripPlanName), while
            // notificationDetail shows the new trip (tripPlanName) as the target.
            val sourceTrip = n.fromTripPlanName?.takeIf { it.isNotBlank() } ?: tripName
            "$from さんが「$sourceTrip」を引用して新しい旅程を作成しました。"
        }
        "comment" -> "$from さんが「$tripName」にコメントしました。"
        "bbs" -> "$from さんが掲示板に投稿しました。"
        else -> "$from さんから「$tripName」に関する通知があります。"
    }
}

private fun notificationDetail(n: AppNotification): String {
    // Non-quote types return an empty string, which the card checks before adding a detail line.
    if (n.type != "quote") return ""
    val quotingPlanName = n.tripPlanName?.takeIf { it.isNotBlank() }
    return if (quotingPlanName != null) "引用先: $quotingPlanName" else ""
}

private fun notificationFrom(n: AppNotification): String {
    // The display name wins over the username, and both blank falls back to a placeholder name.
    n.fromDisplayName?.takeIf { it.isNotBlank() }?.let { return it }
    return n.fromUsername?.takeIf { it.isNotBlank() } ?: "誰か"
}

private fun notificationIcon(type: String?): ImageVector = when (type) {
    "like" -> Icons.Filled.Favorite
    "quote" -> Icons.Filled.FormatQuote
    "comment" -> Icons.Filled.ChatBubbleOutline
    "bbs" -> Icons.Filled.Forum
    else -> Icons.Filled.Notifications
}

/**
 * Comment and bbs share the same blue, so only their icons tell them apart.
 */
private fun notificationColor(type: String?): Color = when (type) {
    "like" -> Color(0xFFE53935)
    "quote" -> Color(0xFF424242)
    "comment" -> Color(0xFF1E88E5)
    "bbs" -> Color(0xFF1E88E5)
    else -> Color(0xFF616161)
}

internal fun formatNotifiedOn(value: String?): String {
    // Null or blank input gives an empty string, so no timestamp line text is shown.
    if (value.isNullOrBlank()) return ""
    // An ISO offset timestamp is shifted to the device's time zone and shown in 24-hour form. Any
    // parse failure returns the original string unchanged instead of throwing.
    return runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"))
    }.getOrDefault(value)
}
