/*
 * Holds the text of every GraphQL query, mutation and subscription the app sends, as strings that
 * a caller pairs with a variables map whose keys must match each operation's declared variable
 * names. In Kotlin raw strings a dollar sign starts a template, so each literal GraphQL variable
 * marker is written as a template that yields a plain dollar character. TRIP_PLAN_FIELDS is the
 * only real template: it is spliced into several selection sets so those operations return the
 * same trip plan shape. Related operations share field lists, so one parser can serve a list query
 * and its matching subscription.
 */
package com.obrolix.app.data

/**
 * GraphQL query / mutation / subscription documents.
 */
object GraphQLDocuments {

    // ── Trip Plan Shared Fields (fragment-style block, with controlled spacing) ──
    private const val TRIP_PLAN_FIELDS = """username tripPlanID tripPlanName tripPlanTags tripPlanCategories tripPlanPhotoList { photoID note lastModifiedOn } tripPlanThumbnailID thumbnailURL identityID accessLevel accessCode publicSettings { isHideTime startSpotID startSpotName endSpotID endSpotName } likedUsernames likedCount quoteOriginTripPlanKey { username tripPlanID } quoteDestinationTripPlanKeys { username tripPlanID } quotedCount startAt startDayOfWeek tripExpenses tripExpensesUnit tripVideos searchString views routes { routeID spots { spotId name departureTime note spotType arrivalTime transportation transportationNote thumbnailID photoIDs videos address nearestStation businessHourOpen businessHourClose budget budgetUnit } } displayName hasProfileImage description createdOn updatedOn firstPublishedOn coEdit editingUser"""

    // ─── AI BBS ──────────────────────────────────────────────────────

    val NEW_AI_BBS = """mutation NewAIBbs(${'$'}newTheme: FirstQuestion!, ${'$'}language: String, ${'$'}anonymous: Boolean) {
  newAIBbs(newTheme: ${'$'}newTheme, language: ${'$'}language, anonymous: ${'$'}anonymous) {
    channelId
    ownername
    topicId
    postId
  }
}"""

    // ─── Trip Plans ──────────────────────────────────────────────────

    val LIST_PUBLISHED_TRIP_PLANS = """query ListPublishedTripPlans(${'$'}username: String, ${'$'}orderBy: String, ${'$'}page: Int) {
  listPublishedTripPlans(username: ${'$'}username, orderBy: ${'$'}orderBy, page: ${'$'}page) {
    count
    TripPlanOverviews {
      username
      tripPlanID
      tripPlanName
      tripPlanTags
      tripPlanThumbnailID
      identityID
      likedCount
      quotedCount
      tripExpenses
      tripExpensesUnit
      description
      displayName
      hasProfileImage
      accessLevel
      accessCode
      createdOn
      updatedOn
      firstPublishedOn
      commentCount
      views
    }
  }
}"""

    /**
     * Selects the same overview fields as the TripPlanOverviews entries of
     * LIST_PUBLISHED_TRIP_PLANS, including commentCount and views. The result is a plain list with
     * no count wrapper, so any paging depends on the caller. Both arguments are nullable, so
     * either may be left out of the variables map.
     */
    val SEARCH_PUBLISHED_TRIP_PLANS = """query SearchPublishedTripPlans(${'$'}searchType: String, ${'$'}searchQuery: String) {
  searchPublishedTripPlans(searchType: ${'$'}searchType, searchQuery: ${'$'}searchQuery) {
    username
    tripPlanID
    tripPlanName
    tripPlanTags
    tripPlanThumbnailID
    identityID
    likedCount
    quotedCount
    tripExpenses
    tripExpensesUnit
    description
    displayName
    hasProfileImage
    accessLevel
    accessCode
    createdOn
    updatedOn
    firstPublishedOn
    commentCount
    views
  }
}"""

    // ─── User ────────────────────────────────────────────────────────

    val GET_USER = """query GetUser(${'$'}username: ID!) {
  getUser(username: ${'$'}username) {
    username
    identityID
    displayName
    gainedTotalPoints
    noMagazine
    readNotifications
    checkedLastNoticeOn
    isDisplayUnreadMark
    hasProfileImage
    linkToTwitter
    linkToFacebook
    linkToInstagram
    linkToTikTok
    linkToYouTube
    linkToNicoVideo
    linkToHomepage
    introduction
    createdOn
    updatedOn
    likedTripPlanKeys { username tripPlanID }
    owner
  }
}"""

    /**
     * Returns aggregate counters only and no identity fields, so the caller has to keep track of
     * which username it asked about. The username argument here is a nullable String, while
     * GET_USER and GET_USER_POINT_RESOURCE require a non-null ID.
     */
    val GET_USER_STATISTICS = """query GetUserStatistics(${'$'}username: String) {
  getUserStatistics(username: ${'$'}username) {
    createdTripPlansCount
    stayedNightsCount
    likedTripPlansCount
    quotedTripPlansCount
    commentsCount
    gainedTotalPoints
  }
}"""

    /**
     * Returns currentPoints, which is a separate field from gainedTotalPoints in GET_USER and
     * GET_USER_STATISTICS. The username is declared as ID!, so the request fails validation if it
     * is missing.
     */
    val GET_USER_POINT_RESOURCE = """query GetUserPointResource(${'$'}username: ID!) {
  getUserPointResource(username: ${'$'}username) {
    username
    currentPoints
    owner
  }
}"""

    /**
     * Selects a smaller field set than TRIP_PLAN_FIELDS. It has no routes, publicSettings,
     * quoteOriginTripPlanKey or searchString, so these results cannot stand in for a full plan
     * from GET_TRIP_PLAN. The items are wrapped alongside nextToken rather than returned as a bare
     * list.
     */
    val LIST_TRIP_PLANS = """query ListTripPlans(${'$'}username: ID!) {
  listTripPlans(username: ${'$'}username) {
    items {
      username
      tripPlanID
      tripPlanName
      tripPlanTags
      tripPlanPhotoList { photoID note lastModifiedOn }
      tripPlanThumbnailID
      identityID
      accessLevel
      accessCode
      likedUsernames
      likedCount
      quoteDestinationTripPlanKeys { username tripPlanID }
      quotedCount
      tripExpenses
      tripExpensesUnit
      tripVideos
      displayName
      hasProfileImage
      description
      createdOn
      updatedOn
      firstPublishedOn
      views
    }
    nextToken
  }
}"""

    /**
     * Splices in TRIP_PLAN_FIELDS, which is written on a single line. GraphQL treats whitespace as
     * insignificant, so that one line parses the same as the indented lists elsewhere. All three
     * arguments are nullable; accessCode can be omitted when it is not needed.
     */
    val GET_PUBLISHED_TRIP_PLAN = """query GetPublishedTripPlan(${'$'}username: String, ${'$'}tripPlanID: String, ${'$'}accessCode: String) {
  getPublishedTripPlan(username: ${'$'}username, tripPlanID: ${'$'}tripPlanID, accessCode: ${'$'}accessCode) {
    $TRIP_PLAN_FIELDS
  }
}"""

    /**
     * Returns everything in TRIP_PLAN_FIELDS plus translated copies of the description, the tags
     * and some spot text. translatedRoutes repeats routeID and spotId so each translated spot can
     * be matched back to the original spot in routes. target selects the translation language.
     */
    val GET_TRANSLATED_TRIP_PLAN = """query GetTranslatedTripPlan(${'$'}username: String, ${'$'}tripPlanID: String, ${'$'}accessCode: String, ${'$'}target: String) {
  getTranslatedTripPlan(username: ${'$'}username, tripPlanID: ${'$'}tripPlanID, accessCode: ${'$'}accessCode, target: ${'$'}target) {
    $TRIP_PLAN_FIELDS
    translatedDesc
    translatedTags
    translatedRoutes {
      routeID
      spots {
        spotId
        name
        note
        transportationNote
        address
        nearestStation
      }
    }
  }
}"""

    /**
     * Unlike GET_PUBLISHED_TRIP_PLAN, this query takes no accessCode, and both keys are required
     * IDs. It returns the same TRIP_PLAN_FIELDS shape, so one parser can handle both responses.
     */
    val GET_TRIP_PLAN = """query GetTripPlan(${'$'}username: ID!, ${'$'}tripPlanID: ID!) {
  getTripPlan(username: ${'$'}username, tripPlanID: ${'$'}tripPlanID) {
    $TRIP_PLAN_FIELDS
  }
}"""

    /**
     * The optional condition argument lets the server reject the write when the stored record does
     * not match. The response carries the full TRIP_PLAN_FIELDS shape, so the caller can replace
     * its local copy with the result.
     */
    val CREATE_TRIP_PLAN = """mutation CreateTripPlan(${'$'}input: CreateTripPlanInput!, ${'$'}condition: ModelTripPlanConditionInput) {
  createTripPlan(input: ${'$'}input, condition: ${'$'}condition) {
    $TRIP_PLAN_FIELDS
  }
}"""

    /**
     * Has the same argument pattern and response shape as CREATE_TRIP_PLAN. It differs only in the
     * input type and the mutation field it calls.
     */
    val UPDATE_TRIP_PLAN = """mutation UpdateTripPlan(${'$'}input: UpdateTripPlanInput!, ${'$'}condition: ModelTripPlanConditionInput) {
  updateTripPlan(input: ${'$'}input, condition: ${'$'}condition) {
    $TRIP_PLAN_FIELDS
  }
}"""

    /**
     * Only username, tripPlanID and the Int type are required. The attributes, route, spot and
     * categoryName inputs are all optional, and the code does not show which of them a given type
     * value uses. The full plan comes back in TRIP_PLAN_FIELDS form.
     */
    val UPDATE_USER_TRIP_PLAN = """mutation UpdateUserTripPlan(${'$'}username: ID!, ${'$'}tripPlanID: ID!, ${'$'}accessCode: String, ${'$'}type: Int!, ${'$'}attributes: UserTripPlanInput, ${'$'}route: UserRouteInput, ${'$'}spot: UserSpotInput, ${'$'}categoryName: String) {
  updateUserTripPlan(username: ${'$'}username, tripPlanID: ${'$'}tripPlanID, accessCode: ${'$'}accessCode, type: ${'$'}type, attributes: ${'$'}attributes, route: ${'$'}route, spot: ${'$'}spot, categoryName: ${'$'}categoryName) {
    $TRIP_PLAN_FIELDS
  }
}"""

    // ─── Geo ─────────────────────────────────────────────────────────

    val SEARCH_LOCATION = """query SearchLocation(${'$'}location: String!, ${'$'}language: String) {
  searchLocation(location: ${'$'}location, language: ${'$'}language) {
    latitude
    longitude
  }
}"""

    /**
     * geocodes is a list whose elements must be non-null, although the list itself is nullable.
     * weekday is sent alongside the request and the response includes hourOpen and hourClose for
     * each place.
     */
    val SEARCH_GEO_CODES = """query SearchGeoCodes(${'$'}tripPlanID: String, ${'$'}geocodes: [GeoCodesInput!], ${'$'}language: String, ${'$'}weekday: Int) {
  searchGeoCodes(tripPlanID: ${'$'}tripPlanID, geocodes: ${'$'}geocodes, language: ${'$'}language, weekday: ${'$'}weekday) {
    name
    address
    hourOpen
    hourClose
    country
    url
    type
    location {
      latitude
      longitude
    }
  }
}"""

    // ─── Interactions ────────────────────────────────────────────────

    val ADD_FIRST_PUBLISHED_ON = """mutation AddFirstPublishedOn(${'$'}tripPlanKey: TripPlanKeyInput) {
  addFirstPublishedOn(tripPlanKey: ${'$'}tripPlanKey)
}"""

    /**
     * Has no selection set, so the mutation returns a single scalar value rather than an object.
     * The like is identified by a composite TripPlanKeyInput, which is the username and tripPlanID
     * pair used in the key lists elsewhere.
     */
    val ADD_LIKE_TO_TRIP_PLAN = """mutation AddLikeToTripPlan(${'$'}tripPlanKey: TripPlanKeyInput) {
  addLikeToTripPlan(tripPlanKey: ${'$'}tripPlanKey)
}"""

    /**
     * Mirrors ADD_LIKE_TO_TRIP_PLAN with the same key input and the same scalar result.
     */
    val REMOVE_LIKE_TO_TRIP_PLAN = """mutation RemoveLikeToTripPlan(${'$'}tripPlanKey: TripPlanKeyInput) {
  removeLikeToTripPlan(tripPlanKey: ${'$'}tripPlanKey)
}"""

    /**
     * Takes two keys. The origin is the plan being quoted and the destination is the new plan,
     * matching the quoteOriginTripPlanKey and quoteDestinationTripPlanKeys fields in
     * TRIP_PLAN_FIELDS.
     */
    val ADD_TRIP_PLAN_KEY_TO_QUOTE_ORIGIN = """mutation AddTripPlanKeyToQuoteOrigin(${'$'}quoteOriginTripPlanKey: TripPlanKeyInput, ${'$'}quoteDestinationTripPlanKey: TripPlanKeyInput) {
  addTripPlanKeyToQuoteOrigin(quoteOriginTripPlanKey: ${'$'}quoteOriginTripPlanKey, quoteDestinationTripPlanKey: ${'$'}quoteDestinationTripPlanKey)
}"""

    /**
     * Returns a scalar, and the updated total is read back through the views field of other
     * queries.
     */
    val ADD_TRIP_PLAN_VIEWS = """mutation AddTripPlanViews(${'$'}tripPlanKey: TripPlanKeyInput) {
  addTripPlanViews(tripPlanKey: ${'$'}tripPlanKey)
}"""

    /**
     * Selects only the two key fields, which is enough for a caller to remove the matching entry
     * from local lists.
     */
    val DELETE_TRIP_PLAN = """mutation DeleteTripPlan(${'$'}input: DeleteTripPlanInput!, ${'$'}condition: ModelTripPlanConditionInput) {
  deleteTripPlan(input: ${'$'}input, condition: ${'$'}condition) {
    username
    tripPlanID
  }
}"""

    /**
     * Takes a list of keys, such as likedTripPlanKeys from GET_USER, and returns overview rows.
     * The field set matches SEARCH_PUBLISHED_TRIP_PLANS except that views is not selected.
     */
    val LIST_LIKED_TRIP_PLANS = """query ListLikedTripPlans(${'$'}likedTripPlanKeys: [TripPlanKeyInput]) {
  listLikedTripPlans(likedTripPlanKeys: ${'$'}likedTripPlanKeys) {
    username
    tripPlanID
    tripPlanName
    tripPlanTags
    tripPlanThumbnailID
    identityID
    likedCount
    quotedCount
    tripExpenses
    tripExpensesUnit
    description
    displayName
    hasProfileImage
    accessLevel
    accessCode
    createdOn
    updatedOn
    firstPublishedOn
    commentCount
  }
}"""

    /**
     * Declares no variables, so it is sent with an empty or absent variables map. Each row is
     * keyed by ownername and tripPlanID.
     */
    val LIST_USER_COMMENTS = """query ListUserComments {
  listUserComments {
    ownername
    tripPlanID
    tripPlanName
    identityID
    tripPlanThumbnailID
    commentCount
  }
}"""

    /**
     * Calls the same updateUser field as UPDATE_USER but selects the profile and link fields
     * instead of the notification fields. It also takes no condition.
     */
    val UPDATE_USER_PROFILE = """mutation UpdateUserProfile(${'$'}input: UpdateUserInput!) {
  updateUser(input: ${'$'}input) {
    username
    displayName
    introduction
    hasProfileImage
    linkToTwitter
    linkToFacebook
    linkToInstagram
    linkToTikTok
    linkToYouTube
    linkToNicoVideo
    linkToHomepage
    isDisplayUnreadMark
  }
}"""

    /**
     * Both identifiers are required, and the result is a scalar with no selection set.
     */
    val REPORT_INAPPROPRIATE = """mutation ReportInappropriate(${'$'}ownername: String!, ${'$'}postId: String!) {
  reportInappropriate(ownername: ${'$'}ownername, postId: ${'$'}postId)
}"""

    /**
     * Has no selection set, so the whole response is one value whose type is defined on the
     * server. Every argument is optional.
     */
    val LIST_PUBLISHED_COUNTRIES = """query ListPublishedCountries(${'$'}refresh: Boolean, ${'$'}countries: Boolean, ${'$'}language: String) {
  listPublishedCountries(refresh: ${'$'}refresh, countries: ${'$'}countries, language: ${'$'}language)
}"""

    /**
     * Returns the same overview fields as LIST_LIKED_TRIP_PLANS, without views. refresh is
     * optional.
     */
    val LIST_CATEGORIZED_TRIP_PLANS = """query ListCategorizedTripPlans(${'$'}categoryName: String, ${'$'}refresh: Boolean) {
  listCategorizedTripPlans(categoryName: ${'$'}categoryName, refresh: ${'$'}refresh) {
    username
    tripPlanID
    tripPlanName
    tripPlanTags
    tripPlanThumbnailID
    identityID
    likedCount
    quotedCount
    tripExpenses
    tripExpensesUnit
    description
    displayName
    hasProfileImage
    accessLevel
    accessCode
    createdOn
    updatedOn
    firstPublishedOn
    commentCount
  }
}"""

    // ─── User Requests ───────────────────────────────────────────────
    val CREATE_USER_REQUEST = """mutation CreateUserRequest(${'$'}input: CreateUserRequestInput!) {
  createUserRequest(input: ${'$'}input) { username requestID }
}"""

    // ─── Translation ─────────────────────────────────────────────────
    val LIST_TRANSLATED_NTFS_FROM_MNG = """query ListTranslatedNtfsFromMng(${'$'}target: String) {
  listTranslatedNtfsFromMng(target: ${'$'}target) {
    type title bodies notifyOn isMain translatedTitle translatedBody
  }
}"""

    // ─── Withdrawal ──────────────────────────────────────────────────
    val CREATE_WITHDRAWAL_REQUEST = """mutation CreateWithdrawalRequest(${'$'}input: CreateWithdrawalRequestInput!) {
  createWithdrawalRequest(input: ${'$'}input) { username requestID }
}"""

    // ─── Paginated Notifications ─────────────────────────────────────
    // Returns { lastEvaluatedKey, notifications[] }
    val LIST_NOTIFICATIONS_FROM_APP = """query ListNotificationsFromApp(${'$'}limit: Int, ${'$'}getType: String, ${'$'}username: String, ${'$'}notificationID: String, ${'$'}notifiedOn: String) {
  listNotificationsFromApp(limit: ${'$'}limit, getType: ${'$'}getType, username: ${'$'}username, notificationID: ${'$'}notificationID, notifiedOn: ${'$'}notifiedOn) {
    lastEvaluatedKey { notifiedOn notificationID username }
    notifications {
      username notificationID notifiedOn type tripPlanID tripPlanName
      fromUsername fromDisplayName fromIdentityID fromHasProfileImage
      fromTripPlanID fromTripPlanName
    }
  }
}"""

    /**
     * Shares the updateUser field with UPDATE_USER_PROFILE but returns the notification-related
     * fields. It also accepts an optional condition.
     */
    val UPDATE_USER = """mutation UpdateUser(${'$'}input: UpdateUserInput!, ${'$'}condition: ModelUserConditionInput) {
  updateUser(input: ${'$'}input, condition: ${'$'}condition) {
    username identityID displayName readNotifications checkedLastNoticeOn isDisplayUnreadMark
  }
}"""

    // ─── BBS ─────────────────────────────────────────────────────────
    val GET_BBS_CHANNELS_BY_PARENT = """query GetBbsChannelsByParent(${'$'}parentChannelId: ID!) {
  getBbsChannelsByParent(parentChannelId: ${'$'}parentChannelId) {
    items {
      channelId
      channelName { language value }
      parentChannelId
      order
      createdOn
      deletedOn
      topicCount
      lastPostedOn
    }
    nextToken
  }
}"""

    /**
     * Takes three optional filters and returns the same fields, in the same order, as the
     * ON_CREATE_BBS_TOPIC subscription.
     */
    val LIST_CHANNEL_TOPICS = """query ListChannelTopics(${'$'}channelId: String, ${'$'}ownername: String, ${'$'}topicId: String) {
  listChannelTopics(channelId: ${'$'}channelId, ownername: ${'$'}ownername, topicId: ${'$'}topicId) {
    ownername
    topicId
    topic
    channelId
    postCount
    lastPostedOn
    closedOn
    pinTop
    ownerOnly
  }
}"""

    /**
     * ownername is required while the other keys are optional. tripPlanID, routeID and spotId are
     * the same keys used by POST_BBS and by the rows of LIST_COMMENT_COUNTS. The post fields match
     * ON_CREATE_BBS_POST exactly.
     */
    val LIST_TOPIC_POSTS = """query ListTopicPosts(${'$'}ownername: String!, ${'$'}topicId: String, ${'$'}tripPlanID: String, ${'$'}routeID: String, ${'$'}spotId: String) {
  listTopicPosts(ownername: ${'$'}ownername, topicId: ${'$'}topicId, tripPlanID: ${'$'}tripPlanID, routeID: ${'$'}routeID, spotId: ${'$'}spotId) {
    username
    displayName
    profileId
    postId
    topicId
    content
    replyPostId
    deleted
    createdOn
    updatedOn
  }
}"""

    /**
     * Returns one row per key combination with a count, and each row carries routeID and spotId so
     * counts can be attached to individual spots.
     */
    val LIST_COMMENT_COUNTS = """query ListCommentCounts(${'$'}ownername: String!, ${'$'}tripPlanID: String!) {
  listCommentCounts(ownername: ${'$'}ownername, tripPlanID: ${'$'}tripPlanID) {
    ownername
    tripPlanID
    routeID
    spotId
    count
  }
}"""

    /**
     * All thirteen arguments are nullable, so the server decides which combination is valid. The
     * response has the same four fields as NEW_AI_BBS, which identify where the post landed.
     */
    val POST_BBS = """mutation PostBbs(${'$'}channelId: String, ${'$'}topicId: String, ${'$'}topic: String, ${'$'}topicModifyType: Int, ${'$'}content: String, ${'$'}replyPostId: String, ${'$'}postId: String, ${'$'}askAI: Boolean, ${'$'}anonymous: Boolean, ${'$'}ownername: String, ${'$'}tripPlanID: String, ${'$'}routeID: String, ${'$'}spotId: String) {
  postBbs(channelId: ${'$'}channelId, topicId: ${'$'}topicId, topic: ${'$'}topic, topicModifyType: ${'$'}topicModifyType, content: ${'$'}content, replyPostId: ${'$'}replyPostId, postId: ${'$'}postId, askAI: ${'$'}askAI, anonymous: ${'$'}anonymous, ownername: ${'$'}ownername, tripPlanID: ${'$'}tripPlanID, routeID: ${'$'}routeID, spotId: ${'$'}spotId) {
    channelId
    ownername
    topicId
    postId
  }
}"""

    /**
     * Requires a topicId and pushes each new post with the same fields as LIST_TOPIC_POSTS. This
     * lets live posts be merged into a list loaded by that query.
     */
    val ON_CREATE_BBS_POST = """subscription OnCreateBbsPost(${'$'}topicId: String!) {
  onCreateBbsPost(topicId: ${'$'}topicId) {
    username
    displayName
    profileId
    postId
    topicId
    content
    replyPostId
    deleted
    createdOn
    updatedOn
  }
}"""

    /**
     * Requires a channelId and pushes each new topic with the same fields as LIST_CHANNEL_TOPICS.
     */
    val ON_CREATE_BBS_TOPIC = """subscription OnCreateBbsTopic(${'$'}channelId: String!) {
  onCreateBbsTopic(channelId: ${'$'}channelId) {
    ownername
    topicId
    topic
    channelId
    postCount
    lastPostedOn
    closedOn
    pinTop
    ownerOnly
  }
}"""
}
