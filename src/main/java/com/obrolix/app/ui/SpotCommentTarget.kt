package com.obrolix.app.ui

/**
 * 스팟 댓글 대상: 작성자(ownername) + 여행플랜(tripPlanID) + 경로(routeID) + 스팟(spotId) + 스팟명([spotName]).
 */
data class SpotCommentTarget(
    val ownername: String,
    val tripPlanID: String,
    val routeID: String,
    val spotId: String,
    val spotName: String,
)
