package com.obrolix.app.data.model

/**
 * Data wrapper for user comment response data.
 *
 * @property ownername The owner name.
 * @property tripPlanID The trip plan identifier.
 * @property tripPlanName The trip plan name.
 * @property identityID The identity identifier.
 * @property tripPlanThumbnailID The trip plan thumbnail identifier.
 * @property commentCount The comment count.
 */
data class UserComment(
    val ownername: String? = null,
    val tripPlanID: String? = null,
    val tripPlanName: String? = null,
    val identityID: String? = null,
    val tripPlanThumbnailID: String? = null,
    val commentCount: Int? = null
)
