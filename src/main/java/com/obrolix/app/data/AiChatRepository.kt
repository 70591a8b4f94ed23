/*
 * Exposes the app's GraphQL back end and Amplify Storage image handling as suspend functions that
 * screens can call from coroutines. Storage methods turn Amplify's callback API into coroutines
 * with suspendCancellableCoroutine, always at the PROTECTED access level, and uploadImage retries
 * failed uploads with growing waits. The AI question methods work in two steps: they post through
 * postBbs or newAIBbs, then poll listTopicPosts until a post with non-blank content appears or the
 * attempts run out. The top-level downloadImage fetches any plain URL into a file on the IO
 * dispatcher.
 */
package com.obrolix.app.data

import android.util.Log
import com.amplifyframework.core.Amplify
import com.amplifyframework.storage.StorageAccessLevel
import com.amplifyframework.storage.options.StorageGetUrlOptions
import com.amplifyframework.storage.options.StorageRemoveOptions
import com.amplifyframework.storage.options.StorageUploadFileOptions
import com.obrolix.app.data.model.AddFirstPublishedOnData
import com.obrolix.app.data.model.AddLikeToTripPlanData
import com.obrolix.app.data.model.AddTripPlanKeyToQuoteOriginData
import com.obrolix.app.data.model.AddTripPlanViewsData
import com.obrolix.app.data.model.AppNotification
import com.obrolix.app.data.model.BbsChannel
import com.obrolix.app.data.model.BbsPost
import com.obrolix.app.data.model.BbsTopic
import com.obrolix.app.data.model.CreateTripPlanData
import com.obrolix.app.data.model.CreateUserRequestData
import com.obrolix.app.data.model.CreateWithdrawalRequestData
import com.obrolix.app.data.model.DeleteTripPlanData
import com.obrolix.app.data.model.GeoCodeResult
import com.obrolix.app.data.model.GeoLocation
import com.obrolix.app.data.model.GetBbsChannelsByParentData
import com.obrolix.app.data.model.GetPublishedTripPlanData
import com.obrolix.app.data.model.GetTranslatedTripPlanData
import com.obrolix.app.data.model.GetTripPlanData
import com.obrolix.app.data.model.GetUserData
import com.obrolix.app.data.model.GetUserPointResourceData
import com.obrolix.app.data.model.GetUserStatisticsData
import com.obrolix.app.data.model.ListCategorizedTripPlansData
import com.obrolix.app.data.model.ListChannelTopicsData
import com.obrolix.app.data.model.ListCommentCountsData
import com.obrolix.app.data.model.ListLikedTripPlansData
import com.obrolix.app.data.model.ListNotificationsFromAppData
import com.obrolix.app.data.model.ListPublishedCountriesData
import com.obrolix.app.data.model.ListPublishedTripPlansData
import com.obrolix.app.data.model.ListPublishedTripPlansResult
import com.obrolix.app.data.model.ListTopicPostsData
import com.obrolix.app.data.model.ListTranslatedNtfsFromMngData
import com.obrolix.app.data.model.ListTripPlansData
import com.obrolix.app.data.model.ListUserCommentsData
import com.obrolix.app.data.model.NewAIBbsData
import com.obrolix.app.data.model.PostBbsData
import com.obrolix.app.data.model.PostBbsResult
import com.obrolix.app.data.model.RemoveLikeToTripPlanData
import com.obrolix.app.data.model.ReportInappropriateData
import com.obrolix.app.data.model.SearchGeoCodesData
import com.obrolix.app.data.model.SearchLocationData
import com.obrolix.app.data.model.SearchPublishedTripPlansData
import com.obrolix.app.data.model.SpotCommentCount
import com.obrolix.app.data.model.TranslatedNtfFromMng
import com.obrolix.app.data.model.TripPlan
import com.obrolix.app.data.model.TripPlanOverview
import com.obrolix.app.data.model.UpdateTripPlanData
import com.obrolix.app.data.model.UpdateUserData
import com.obrolix.app.data.model.UpdateUserProfileData
import com.obrolix.app.data.model.UpdateUserProfileResult
import com.obrolix.app.data.model.UpdateUserResult
import com.obrolix.app.data.model.UpdateUserTripPlanData
import com.obrolix.app.data.model.UserComment
import com.obrolix.app.data.model.UserPointResource
import com.obrolix.app.data.model.UserProfile
import com.obrolix.app.data.model.UserRequestResult
import com.obrolix.app.data.model.UserStatistics
import com.obrolix.app.data.model.WithdrawalRequestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Log tag for upload retry warnings, kept apart from the application's own "obrolix" tag so upload
 * attempts can be filtered on their own.
 */
private const val TAG = "obrolix.upload"

/**
 * This counts every try including the first, so uploadImage waits between attempts at most twice
 * (2 s, then 4 s).
 */
private const val UPLOAD_MAX_ATTEMPTS = 3

/**
 * Copies the body of a plain GET into dest and returns the byte count from copyTo, which is the
 * value of the try expression; the finally block does not change it. When the server answers with
 * an error status, HttpURLConnection throws from inputStream before FileOutputStream is created,
 * so no file is opened in that case. The work runs on Dispatchers.IO, so callers may start it from
 * the main thread.
 */
internal suspend fun downloadImage(url: String, dest: File): Long = withContext(Dispatchers.IO) {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        // Timeouts are in milliseconds: 30 s to connect and 120 s per read, the same values
        // ObrolixApplication gives the OkHttp API clients.
        connectTimeout = 30000
        readTimeout = 120000
    }
    try {
        conn.inputStream.use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
            }
        }
    } finally {
        // This runs after success and after any exception, so the connection is released even when
        // the copy fails midway; a partly written dest is left as it is.
        conn.disconnect()
    }
}

/**
 * Each method sends one ApiClient.query to either the obrolixUserPools or the obrolixIam
 * namespace. It then returns the extracted field, with null or an empty list when the response
 * data is null. The class holds no state of its own.
 */
class AiChatRepository {

    /** ハイフンを除いた UUID の先頭14文字を ID として返す。 */
    fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(14)

    // -------- 新AI連携（チャット） --------

    /** 行き先と目的から新しい AI 相談トピックを作成する（newAIBbs）。 */
    suspend fun newAIBbs(
        destination: String,
        purpose: String,
        language: String = "ja",
        anonymous: Boolean = false,
    ): PostBbsResult? {
        // The new theme goes out as the map FirstQuestion builds from destination and purpose,
        // along with language (default "ja") and the anonymous flag, through obrolixUserPools.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.NEW_AI_BBS,
            mapOf(
                "newTheme" to FirstQuestion(destination, purpose).toMap(),
                "language" to language,
                "anonymous" to anonymous,
            ),
            NewAIBbsData::class.java,
        )
        // A response with null data yields null. waitForNewThemeAnswer matches on postId, so this
        // result's postId is the value that identifies the post to wait for.
        return data?.newAIBbs
    }

    /**
     * 指定投稿の回答本文を intervalMs 間隔のポーリングで待つ。
     * maxAttempts 回取得しても本文が得られなければタイムアウトとする。
     */
    suspend fun waitForNewThemeAnswer(
        ownername: String,
        topicId: String,
        postId: String,
        maxAttempts: Int = 60,
        intervalMs: Long = 1_000,
    ): String {
        // The wait comes before every read, so the first check happens intervalMs after the call.
        // With the defaults that is up to 60 reads about one second apart, plus request time. A
        // maxAttempts of zero or less skips the loop and throws at once without any request.
        repeat(maxAttempts) {
            delay(intervalMs)
            // This matches the post's own postId rather than replyPostId, unlike askFollowUp and
            // askSpotAI, and it reads as a member through obrolixUserPools.
            val content = listTopicPosts(ownername, topicId, member = true)
                .firstOrNull { it.postId == postId }
                ?.content
            // Missing or blank content counts as not yet answered. The return leaves
            // waitForNewThemeAnswer directly from inside the inline repeat.
            if (!content.isNullOrBlank()) return content
        }
        // Reached only after all maxAttempts reads came back without content. An exception from
        // listTopicPosts itself ends the loop earlier and propagates as is.
        throw IllegalStateException("タイムアウトしました。時間をおいて再度お試しください。")
    }

    /**
     * フォローアップ質問を askAI=true で投稿し、その投稿への AI の回答本文を
     * ポーリングで待って返す（replyPostId で照合）。
     */
    suspend fun askFollowUp(
        channelId: String?,
        ownername: String,
        topicId: String,
        prompt: String,
        maxAttempts: Int = 60,
        intervalMs: Long = 1_000,
    ): String {
        // The question goes to postBbs with askAI = true and anonymous = false. A null result or a
        // null postId throws before any polling starts, and a null channelId is sent as null.
        val postId = postBbs(
            channelId = channelId,
            topicId = topicId,
            content = prompt,
            askAI = true,
            anonymous = false,
        )?.postId ?: throw IllegalStateException("質問の投稿に失敗しました")
        // Same schedule as waitForNewThemeAnswer, but the answer is the post whose replyPostId
        // equals the question's postId. For example, a question with postId "p1" is answered by a
        // post carrying replyPostId "p1".
        repeat(maxAttempts) {
            delay(intervalMs)
            val content = listTopicPosts(ownername, topicId, member = true)
                .firstOrNull { it.replyPostId == postId }
                ?.content
            if (!content.isNullOrBlank()) return content
        }
        throw IllegalStateException("タイムアウトしました。時間をおいて再度お試しください。")
    }

    // -------- 共通（公開 旅行プラン 閲覧・検索） --------

    suspend fun listPublishedTripPlans(
        page: Int = 1,
        orderBy: String = "firstPublishedOn",
    ): List<TripPlanOverview> {
        // Read through obrolixIam with page (default 1) and orderBy (default "firstPublishedOn");
        // only the tripPlanOverviews list of the result is kept.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.LIST_PUBLISHED_TRIP_PLANS,
            mapOf("page" to page, "orderBy" to orderBy),
            ListPublishedTripPlansData::class.java,
        )
        // Null data, a null result or a null list all give an empty list, so an empty page and a
        // response without data look the same to the caller.
        return data?.listPublishedTripPlans?.tripPlanOverviews.orEmpty()
    }

    /** ページ単位の結果（ListPublishedTripPlansResult）をそのまま返す。 */
    suspend fun listPublishedTripPlansPage(
        page: Int = 1,
        orderBy: String = "firstPublishedOn",
    ): ListPublishedTripPlansResult? {
        // Sends the same document and variables as listPublishedTripPlans but returns the whole
        // result object, so whatever it carries besides tripPlanOverviews reaches the caller. Null
        // data gives null.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.LIST_PUBLISHED_TRIP_PLANS,
            mapOf("page" to page, "orderBy" to orderBy),
            ListPublishedTripPlansData::class.java,
        )
        return data?.listPublishedTripPlans
    }

    /** 指定ユーザーの公開旅行プラン一覧（listPublishedTripPlans を username 指定）。 */
    suspend fun listUserTripPlans(username: String): List<TripPlanOverview> {
        // Only username is sent; page and orderBy are left out of the map entirely rather than
        // sent with the defaults of listPublishedTripPlans.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.LIST_PUBLISHED_TRIP_PLANS,
            mapOf("username" to username),
            ListPublishedTripPlansData::class.java,
        )
        return data?.listPublishedTripPlans?.tripPlanOverviews.orEmpty()
    }

    /**
     * Resolves a URL for a PROTECTED object. targetIdentityId is set only when identityId is
     * given, which points the lookup at that identity's protected files. With null, Amplify's
     * default identity for the protected level applies.
     */
    suspend fun getImageUrl(key: String, identityId: String? = null): String =
        suspendCancellableCoroutine { cont ->
            val options = StorageGetUrlOptions.builder()
                .accessLevel(StorageAccessLevel.PROTECTED)
                .apply { if (identityId != null) targetIdentityId(identityId) }
                .build()
            // The success callback resumes with the URL as a string. The error callback makes the
            // suspended caller throw Amplify's exception.
            Amplify.Storage.getUrl(
                key,
                options,
                { cont.resume(it.url.toString()) },
                { cont.resumeWithException(it) },
            )
        }

    /**
     * Amplify Storage へ画像をアップロードする。
     * 失敗時は最大3回まで試行し、試行ごとに 2 秒 × 試行回数だけ待ってから再試行する。
     */
    suspend fun uploadImage(key: String, file: File, contentType: String = "image/jpeg"): String {
        // Holds the most recent failure so that the final exception can carry it as its cause.
        var lastError: Throwable? = null
        // Worked schedule: attempt 1 fails, wait 2,000 ms; attempt 2 fails, wait 4,000 ms; attempt
        // 3 fails, no wait, then the IllegalStateException below. That is at most 6 s of waiting
        // in all, not counting the uploads themselves.
        repeat(UPLOAD_MAX_ATTEMPTS) { index ->
            try {
                // The first successful attempt returns straight out of uploadImage with the key
                // Amplify reports.
                return uploadImageOnce(key, file, contentType)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                lastError = e
                // Attempts are logged as 1-based counts, for example "(2/3)", together with the
                // key and the exception.
                Log.w(TAG, "uploadImage failed (${index + 1}/$UPLOAD_MAX_ATTEMPTS) key=$key", e)
                // There is no wait after the last attempt, because only the throw follows it.
                if (index + 1 < UPLOAD_MAX_ATTEMPTS) {
                    delay(2_000L * (index + 1))
                }
            }
        }
        // Thrown only after every attempt failed, with the last error kept as the cause.
        throw IllegalStateException("写真のアップロードに失敗しました。通信環境を確認してもう一度お試しください。", lastError)
    }

    /**
     * Makes one upload of file under key at the PROTECTED level with the given content type. It
     * resumes with the key from Amplify's result or throws Amplify's error.
     */
    private suspend fun uploadImageOnce(key: String, file: File, contentType: String): String =
        suspendCancellableCoroutine { cont ->
            val options = StorageUploadFileOptions.builder()
                .accessLevel(StorageAccessLevel.PROTECTED)
                .contentType(contentType)
                .build()
            Amplify.Storage.uploadFile(
                key,
                file,
                options,
                { cont.resume(it.key) },
                { cont.resumeWithException(it) },
            )
        }

    /** 署名付きURLを取得し、その内容を dest へ保存する。 */
    suspend fun downloadImage(key: String, dest: File, identityId: String? = null) {
        // The signed URL is fetched first, outside the IO block, so a failed lookup throws before
        // any connection is opened.
        val url = getImageUrl(key, identityId)
        // Unlike the top-level downloadImage, this sets no timeouts and does not return the byte
        // count; dest is opened only after inputStream succeeds.
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.inputStream.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            conn.disconnect()
        }
    }

    /** Amplify Storage から画像を削除する。 */
    suspend fun removeImage(key: String): Unit =
        suspendCancellableCoroutine { cont ->
            val options = StorageRemoveOptions.builder()
                .accessLevel(StorageAccessLevel.PROTECTED)
                .build()
            // Deletes key at the PROTECTED level with no target identity, unlike getImageUrl, and
            // resumes with Unit on success or throws Amplify's error.
            Amplify.Storage.remove(
                key,
                options,
                { cont.resume(Unit) },
                { cont.resumeWithException(it) },
            )
        }

    /**
     * Profile lookup through obrolixIam; null when the response has no data.
     */
    suspend fun getUser(username: String): UserProfile? {
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.GET_USER,
            mapOf("username" to username),
            GetUserData::class.java,
        )
        return data?.getUser
    }

    /**
     * Same pattern as getUser, returning the statistics object or null.
     */
    suspend fun getUserStatistics(username: String): UserStatistics? {
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.GET_USER_STATISTICS,
            mapOf("username" to username),
            GetUserStatisticsData::class.java,
        )
        return data?.getUserStatistics
    }

    /**
     * Unlike getUser and getUserStatistics, point data is read through obrolixUserPools, not
     * obrolixIam.
     */
    suspend fun getUserPointResource(username: String): UserPointResource? {
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.GET_USER_POINT_RESOURCE,
            mapOf("username" to username),
            GetUserPointResourceData::class.java,
        )
        return data?.getUserPointResource
    }

    // -------- マイ旅行プラン管理ページ --------

    /** 自分の旅行プラン一覧（obrolixUserPools）。firstPublishedOn の降順に並べる。 */
    suspend fun listMyTripPlans(username: String): List<TripPlanOverview> {
        // Reads the user's full TripPlan records through obrolixUserPools, then reduces each one
        // to an overview with toOverview.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.LIST_TRIP_PLANS,
            mapOf("username" to username),
            ListTripPlansData::class.java,
        )
        // A null response gives an empty list before mapping. The sort puts the highest
        // firstPublishedOn first; a null value ranks lowest in compareValues, so such plans land
        // at the end.
        return data?.listTripPlans?.items
            .orEmpty()
            .map { it.toOverview() }
            .sortedByDescending { it.firstPublishedOn }
    }

    /** フルの TripPlan を TripPlanOverview 表示用に変換する。 */
    private fun TripPlan.toOverview(): TripPlanOverview = TripPlanOverview(
        username = username,
        tripPlanID = tripPlanID,
        tripPlanName = tripPlanName,
        tripPlanTags = tripPlanTags,
        tripPlanThumbnailID = tripPlanThumbnailID ?: tripPlanPhotoList?.firstOrNull()?.photoID,
        identityID = identityID,
        likedCount = likedCount ?: likedUsernames?.size ?: 0,
        quotedCount = quotedCount ?: quoteDestinationTripPlanKeys?.size ?: 0,
        tripExpenses = tripExpenses,
        tripExpensesUnit = tripExpensesUnit,
        description = description,
        displayName = displayName,
        hasProfileImage = hasProfileImage,
        accessLevel = accessLevel,
        accessCode = accessCode,
        createdOn = createdOn,
        updatedOn = updatedOn,
        firstPublishedOn = firstPublishedOn,
        views = views,
    )

    /** magazine配信設定（noMagazine）を更新する（obrolixUserPools updateUser）。 */
    suspend fun updateUserNoMagazine(username: String, noMagazine: Boolean) {
        // The input holds only username and noMagazine and goes through the UPDATE_USER document.
        // The response is discarded, so this call reports nothing back.
        ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.UPDATE_USER,
            mapOf(
                "input" to mapOf(
                    "username" to username,
                    "noMagazine" to noMagazine,
                ),
            ),
            UpdateUserData::class.java,
        )
    }

    // -------- 閲覧・検索 --------

    /** 公開旅行プランの詳細を取得する。accessCode は任意。 */
    suspend fun getPublishedTripPlan(
        username: String,
        tripPlanID: String,
        accessCode: String? = null,
    ): TripPlan? {
        // accessCode is always put in the map, as null when not given, and the read goes through
        // obrolixIam.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.GET_PUBLISHED_TRIP_PLAN,
            mapOf(
                "username" to username,
                "tripPlanID" to tripPlanID,
                "accessCode" to accessCode,
            ),
            GetPublishedTripPlanData::class.java,
        )
        return data?.getPublishedTripPlan
    }

    /** 旅行プラン詳細を取得する（obrolixUserPools の getTripPlan）。 */
    suspend fun getTripPlan(username: String, tripPlanID: String): TripPlan? {
        // This is an owner-side read through obrolixUserPools, with no accessCode, unlike
        // getPublishedTripPlan.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.GET_TRIP_PLAN,
            mapOf(
                "username" to username,
                "tripPlanID" to tripPlanID,
            ),
            GetTripPlanData::class.java,
        )
        return data?.getTripPlan
    }

    /** 旅行プランを target 言語への翻訳付きで取得する（obrolixIam.getTranslatedTripPlan）。 */
    suspend fun getTranslatedTripPlan(
        username: String,
        tripPlanID: String,
        accessCode: String? = null,
        target: String,
    ): TripPlan? {
        // Same key set as getPublishedTripPlan plus target, and likewise read through obrolixIam.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.GET_TRANSLATED_TRIP_PLAN,
            mapOf(
                "username" to username,
                "tripPlanID" to tripPlanID,
                "accessCode" to accessCode,
                "target" to target,
            ),
            GetTranslatedTripPlanData::class.java,
        )
        return data?.getTranslatedTripPlan
    }

    /**
     * Looks up one location string in the given language (default "ja") through obrolixUserPools;
     * null when no data came back.
     */
    suspend fun searchLocation(location: String, language: String = "ja"): GeoLocation? {
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.SEARCH_LOCATION,
            mapOf("location" to location, "language" to language),
            SearchLocationData::class.java,
        )
        return data?.searchLocation
    }

    suspend fun searchGeoCodes(
        tripPlanID: String,
        geocodes: List<Map<String, Any?>>,
        language: String = "ja",
        weekday: Int? = null,
    ): GeoCodeResult? {
        // geocodes is passed through as given, and weekday is sent as null when omitted.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.SEARCH_GEO_CODES,
            mapOf(
                "tripPlanID" to tripPlanID,
                "geocodes" to geocodes,
                "language" to language,
                "weekday" to weekday,
            ),
            SearchGeoCodesData::class.java,
        )
        return data?.searchGeoCodes
    }

    // -------- 旅行プラン作成・編集（obrolixUserPools） --------

    suspend fun createTripPlan(input: Map<String, Any?>): TripPlan? {
        // The input map is passed unchanged under "input"; this method does not check its keys.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.CREATE_TRIP_PLAN,
            mapOf("input" to input),
            CreateTripPlanData::class.java,
        )
        return data?.createTripPlan
    }

    /**
     * Same shape as createTripPlan, with the UPDATE_TRIP_PLAN document.
     */
    suspend fun updateTripPlan(input: Map<String, Any?>): TripPlan? {
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.UPDATE_TRIP_PLAN,
            mapOf("input" to input),
            UpdateTripPlanData::class.java,
        )
        return data?.updateTripPlan
    }

    /**
     * 旅行プランの属性・ルート・スポット等を更新する（updateUserTripPlan）。
     * `type` は更新対象の種別を表す整数コード。
     */
    suspend fun updateUserTripPlan(
        username: String,
        tripPlanID: String,
        accessCode: String?,
        type: Int,
        attributes: Map<String, Any?>? = null,
        route: Map<String, Any?>? = null,
        spot: Map<String, Any?>? = null,
        categoryName: String? = null,
    ): TripPlan? {
        // All eight keys are sent every time; attributes, route, spot and categoryName go as null
        // when not given.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.UPDATE_USER_TRIP_PLAN,
            mapOf(
                "username" to username,
                "tripPlanID" to tripPlanID,
                "accessCode" to accessCode,
                "type" to type,
                "attributes" to attributes,
                "route" to route,
                "spot" to spot,
                "categoryName" to categoryName,
            ),
            UpdateUserTripPlanData::class.java,
        )
        return data?.updateUserTripPlan
    }

    suspend fun addFirstPublishedOn(username: String, tripPlanID: String): Boolean? {
        // The plan is addressed by a nested tripPlanKey of username and tripPlanID, the same shape
        // the like and view calls below use.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.ADD_FIRST_PUBLISHED_ON,
            mapOf(
                "tripPlanKey" to mapOf(
                    "username" to username,
                    "tripPlanID" to tripPlanID,
                ),
            ),
            AddFirstPublishedOnData::class.java,
        )
        return data?.addFirstPublishedOn
    }

    // -------- いいね・閲覧数 --------

    suspend fun addLikeToTripPlan(username: String, tripPlanID: String): Boolean? {
        // Returns the Boolean from the response, or null when no data came back.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.ADD_LIKE_TO_TRIP_PLAN,
            mapOf(
                "tripPlanKey" to mapOf(
                    "username" to username,
                    "tripPlanID" to tripPlanID,
                ),
            ),
            AddLikeToTripPlanData::class.java,
        )
        return data?.addLikeToTripPlan
    }

    suspend fun removeLikeToTripPlan(username: String, tripPlanID: String): Boolean? {
        // Mirrors addLikeToTripPlan with the REMOVE_LIKE_TO_TRIP_PLAN document and the same key
        // shape.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.REMOVE_LIKE_TO_TRIP_PLAN,
            mapOf(
                "tripPlanKey" to mapOf(
                    "username" to username,
                    "tripPlanID" to tripPlanID,
                ),
            ),
            RemoveLikeToTripPlanData::class.java,
        )
        return data?.removeLikeToTripPlan
    }

    /** 閲覧数を加算する（obrolixIam）。 */
    suspend fun addTripPlanViews(username: String, tripPlanID: String): Int? {
        // This runs through obrolixIam, unlike the like calls above, and returns the count
        // reported by the server, or null.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.ADD_TRIP_PLAN_VIEWS,
            mapOf(
                "tripPlanKey" to mapOf(
                    "username" to username,
                    "tripPlanID" to tripPlanID,
                ),
            ),
            AddTripPlanViewsData::class.java,
        )
        return data?.addTripPlanViews
    }

    // -------- 通知・お知らせ（obrolixUserPools） --------

    suspend fun listNotificationsFromApp(
        limit: Int = 20,
        getType: String? = null,
        username: String? = null,
        notificationID: String? = null,
        notifiedOn: String? = null,
    ): List<AppNotification> {
        // limit defaults to 20, and the four filter values are sent as null when not given. Only
        // the notifications list of the result is returned, and it is empty on null data.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.LIST_NOTIFICATIONS_FROM_APP,
            mapOf(
                "limit" to limit,
                "getType" to getType,
                "username" to username,
                "notificationID" to notificationID,
                "notifiedOn" to notifiedOn,
            ),
            ListNotificationsFromAppData::class.java,
        )
        return data?.listNotificationsFromApp?.notifications.orEmpty()
    }

    suspend fun markNotificationsRead(
        username: String,
        readNotifications: List<String>,
        checkedLastNoticeOn: String,
    ): UpdateUserResult? {
        // Reuses the UPDATE_USER document from updateUserNoMagazine, this time with
        // readNotifications and checkedLastNoticeOn in the input, and returns the updateUser
        // result.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.UPDATE_USER,
            mapOf(
                "input" to mapOf(
                    "username" to username,
                    "readNotifications" to readNotifications,
                    "checkedLastNoticeOn" to checkedLastNoticeOn,
                ),
            ),
            UpdateUserData::class.java,
        )
        return data?.updateUser
    }

    // -------- BBS（掲示板） --------

    /** 親チャンネル配下のチャンネル一覧を取得する（obrolixIam）。削除済み（deletedOn あり）は除く。 */
    suspend fun getBbsChannelsByParent(parentChannelId: String): List<BbsChannel> {
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.GET_BBS_CHANNELS_BY_PARENT,
            mapOf("parentChannelId" to parentChannelId),
            GetBbsChannelsByParentData::class.java,
        )
        // A channel is dropped when deletedOn holds any non-blank text. Null, empty or
        // whitespace-only values keep it.
        return data?.getBbsChannelsByParent?.items.orEmpty().filter { it.deletedOn.isNullOrBlank() }
    }

    /**
     * チャンネルのトピック一覧を取得する（listChannelTopics）。
     * member=true のときは obrolixUserPools、それ以外は obrolixIam を使う。
     */
    suspend fun listChannelTopics(
        channelId: String? = null,
        ownername: String? = null,
        topicId: String? = null,
        member: Boolean = false,
    ): List<BbsTopic> {
        // Members read through the obrolixUserPools namespace and guests through obrolixIam. Both
        // use the same query document.
        val namespace = if (member) "obrolixUserPools" else "obrolixIam"
        val data = ApiClient.query(
            namespace,
            GraphQLDocuments.LIST_CHANNEL_TOPICS,
            mapOf("channelId" to channelId, "ownername" to ownername, "topicId" to topicId),
            ListChannelTopicsData::class.java,
        )
        // Null data gives an empty list.
        return data?.listChannelTopics.orEmpty()
    }

    /**
     * スレッド（投稿一覧）の取得（`listTopicPosts`）。
     * member=true のときは obrolixUserPools、それ以外は obrolixIam を使う。
     * `topicId`、または `tripPlanID` `routeID` `spotId` で対象を指定する（`null` は未指定扱い）。
     */
    suspend fun listTopicPosts(
        ownername: String,
        topicId: String? = null,
        tripPlanID: String? = null,
        routeID: String? = null,
        spotId: String? = null,
        member: Boolean = false,
    ): List<BbsPost> {
        val namespace = if (member) "obrolixUserPools" else "obrolixIam"
        // All four selectors are sent, absent ones as null; ownername is always required.
        val data = ApiClient.query(
            namespace,
            GraphQLDocuments.LIST_TOPIC_POSTS,
            mapOf(
                "ownername" to ownername,
                "topicId" to topicId,
                "tripPlanID" to tripPlanID,
                "routeID" to routeID,
                "spotId" to spotId,
            ),
            ListTopicPostsData::class.java,
        )
        // Null data gives an empty list, which the polling methods above read as no answer yet.
        return data?.listTopicPosts.orEmpty()
    }

    /** コメント/回答の投稿、または新規トピックの作成（obrolixUserPools.postBbs）。 */
    suspend fun postBbs(
        channelId: String? = null,
        topicId: String? = null,
        topic: String? = null,
        topicModifyType: Int? = null,
        content: String? = null,
        replyPostId: String? = null,
        postId: String? = null,
        askAI: Boolean? = null,
        anonymous: Boolean? = null,
        ownername: String? = null,
        tripPlanID: String? = null,
        routeID: String? = null,
        spotId: String? = null,
    ): PostBbsResult? {
        // All thirteen parameters go into the variables map, unset ones as null, so the document
        // always receives the full key set.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.POST_BBS,
            mapOf(
                "channelId" to channelId,
                "topicId" to topicId,
                "topic" to topic,
                "topicModifyType" to topicModifyType,
                "content" to content,
                "replyPostId" to replyPostId,
                "postId" to postId,
                "askAI" to askAI,
                "anonymous" to anonymous,
                "ownername" to ownername,
                "tripPlanID" to tripPlanID,
                "routeID" to routeID,
                "spotId" to spotId,
            ),
            PostBbsData::class.java,
        )
        return data?.postBbs
    }

    /** 旅行プランのスポット別コメント件数一覧を取得する（`listCommentCounts`。obrolixIam）。 */
    suspend fun listCommentCounts(ownername: String, tripPlanID: String): List<SpotCommentCount> {
        // Read through obrolixIam; null data gives an empty list.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.LIST_COMMENT_COUNTS,
            mapOf(
                "ownername" to ownername,
                "tripPlanID" to tripPlanID,
            ),
            ListCommentCountsData::class.java,
        )
        return data?.listCommentCounts.orEmpty()
    }

    /**
     * スポットに対するAI相談: routeID/spotId を指定して `postBbs` で AI に質問を投稿し、
     * `listTopicPosts`（スポット条件）で回答本文をポーリングして返す（replyPostId で照合）。
     */
    suspend fun askSpotAI(
        ownername: String,
        tripPlanID: String,
        routeID: String,
        spotId: String,
        prompt: String,
        anonymous: Boolean = false,
        maxAttempts: Int = 60,
        intervalMs: Long = 1_000,
    ): String {
        // No channelId or topicId is sent; the question is tied to the plan by ownername,
        // tripPlanID, routeID and spotId. A null result or postId throws before polling.
        val postId = postBbs(
            content = prompt,
            askAI = true,
            anonymous = anonymous,
            ownername = ownername,
            tripPlanID = tripPlanID,
            routeID = routeID,
            spotId = spotId,
        )?.postId ?: throw IllegalStateException("質問の投稿に失敗しました")
        // Same one-read-per-interval schedule as askFollowUp; a maxAttempts of zero or less throws
        // without reading.
        repeat(maxAttempts) {
            delay(intervalMs)
            // This always reads with member = true (obrolixUserPools), whatever the anonymous flag
            // was when posting.
            val content = listTopicPosts(
                ownername,
                tripPlanID = tripPlanID,
                routeID = routeID,
                spotId = spotId,
                member = true,
            ).firstOrNull { it.replyPostId == postId }
                ?.content
            // Blank content keeps polling, and a non-blank answer returns out of askSpotAI at
            // once.
            if (!content.isNullOrBlank()) return content
        }
        throw IllegalStateException("タイムアウトしました。時間をおいて再度お試しください。")
    }

    suspend fun searchPublishedTripPlans(
        searchType: String,
        searchQuery: String,
    ): List<TripPlanOverview> {
        // searchType and searchQuery are passed as given through obrolixIam; null data gives an
        // empty list.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.SEARCH_PUBLISHED_TRIP_PLANS,
            mapOf("searchType" to searchType, "searchQuery" to searchQuery),
            SearchPublishedTripPlansData::class.java,
        )
        return data?.searchPublishedTripPlans.orEmpty()
    }

    // -------- クォート（obrolixUserPools） --------

    suspend fun addTripPlanKeyToQuoteOrigin(
        originUsername: String,
        originTripPlanID: String,
        destinationUsername: String,
        destinationTripPlanID: String,
    ): Boolean? {
        // Two nested keys are sent: the origin plan being quoted and the destination plan that
        // quotes it.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.ADD_TRIP_PLAN_KEY_TO_QUOTE_ORIGIN,
            mapOf(
                "quoteOriginTripPlanKey" to mapOf(
                    "username" to originUsername,
                    "tripPlanID" to originTripPlanID,
                ),
                "quoteDestinationTripPlanKey" to mapOf(
                    "username" to destinationUsername,
                    "tripPlanID" to destinationTripPlanID,
                ),
            ),
            AddTripPlanKeyToQuoteOriginData::class.java,
        )
        return data?.addTripPlanKeyToQuoteOrigin
    }

    // -------- 旅行プランの削除（obrolixUserPools） --------

    suspend fun deleteTripPlan(username: String, tripPlanID: String): TripPlan? {
        // The key pair is wrapped in "input", unlike the tripPlanKey wrapper of the like calls.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.DELETE_TRIP_PLAN,
            mapOf("input" to mapOf("username" to username, "tripPlanID" to tripPlanID)),
            DeleteTripPlanData::class.java,
        )
        return data?.deleteTripPlan
    }

    // -------- 「いいね」一覧（obrolixUserPools） --------

    /**
     * いいねした旅行プランの概要一覧を取得する（listLikedTripPlans）。
     * 入力は username/tripPlanID を持つキーの配列。
     */
    suspend fun listLikedTripPlans(
        likedTripPlanKeys: List<Map<String, Any?>>,
    ): List<TripPlanOverview> {
        // The keys are passed as given, so an empty key list is still sent as a request.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.LIST_LIKED_TRIP_PLANS,
            mapOf("likedTripPlanKeys" to likedTripPlanKeys),
            ListLikedTripPlansData::class.java,
        )
        return data?.listLikedTripPlans.orEmpty()
    }

    // -------- マイページのコメント一覧（obrolixUserPools） --------

    /** 自分のコメント一覧を取得する（listUserComments）。 */
    suspend fun listUserComments(): List<UserComment> {
        // Sends an empty variables map; null data gives an empty list.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.LIST_USER_COMMENTS,
            emptyMap(),
            ListUserCommentsData::class.java,
        )
        return data?.listUserComments.orEmpty()
    }

    // -------- プロフィール編集ページ（obrolixUserPools） --------

    suspend fun updateUserProfile(input: Map<String, Any?>): UpdateUserProfileResult? {
        // Parses into UpdateUserProfileData and returns its updateUser field, a different result
        // type from the one markNotificationsRead returns.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.UPDATE_USER_PROFILE,
            mapOf("input" to input),
            UpdateUserProfileData::class.java,
        )
        return data?.updateUser
    }

    suspend fun reportInappropriate(ownername: String, postId: String): Boolean? {
        // Reports one post, identified by ownername and postId, through obrolixUserPools; null
        // when no data came back.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.REPORT_INAPPROPRIATE,
            mapOf("ownername" to ownername, "postId" to postId),
            ReportInappropriateData::class.java,
        )
        return data?.reportInappropriate
    }

    // -------- 公開旅行プランの国・カテゴリ（obrolixIam） --------

    /** 公開済み旅行プランに含まれる国一覧を取得する（listPublishedCountries）。 */
    suspend fun listPublishedCountries(
        countries: Boolean,
        language: String,
        refresh: Boolean? = null,
    ): List<String> {
        // refresh is sent as null unless given; null data gives an empty list.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.LIST_PUBLISHED_COUNTRIES,
            mapOf(
                "countries" to countries,
                "language" to language,
                "refresh" to refresh,
            ),
            ListPublishedCountriesData::class.java,
        )
        return data?.listPublishedCountries.orEmpty()
    }

    /** カテゴリ名で旅行プランを絞り込み取得する（listCategorizedTripPlans）。 */
    suspend fun listCategorizedTripPlans(
        categoryName: String,
        refresh: Boolean? = null,
    ): List<TripPlanOverview> {
        // Same null handling as listPublishedCountries: refresh is null unless given, and an empty
        // list comes back on null data.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.LIST_CATEGORIZED_TRIP_PLANS,
            mapOf(
                "categoryName" to categoryName,
                "refresh" to refresh,
            ),
            ListCategorizedTripPlansData::class.java,
        )
        return data?.listCategorizedTripPlans.orEmpty()
    }

    /** サポートへの問い合わせを登録する（createUserRequest。obrolixUserPools）。 */
    suspend fun createUserRequest(input: Map<String, Any?>): UserRequestResult? {
        // input is passed through unchanged under "input".
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.CREATE_USER_REQUEST,
            mapOf("input" to input),
            CreateUserRequestData::class.java,
        )
        return data?.createUserRequest
    }

    /** 退会申請を登録する（createWithdrawalRequest。obrolixUserPools）。 */
    suspend fun createWithdrawalRequest(username: String): WithdrawalRequestResult? {
        // Only username goes inside input.
        val data = ApiClient.query(
            "obrolixUserPools",
            GraphQLDocuments.CREATE_WITHDRAWAL_REQUEST,
            mapOf("input" to mapOf("username" to username)),
            CreateWithdrawalRequestData::class.java,
        )
        return data?.createWithdrawalRequest
    }

    /** 翻訳済み通知一覧を取得する（listTranslatedNtfsFromMng）。 */
    suspend fun listTranslatedNtfsFromMng(target: String): List<TranslatedNtfFromMng> {
        // Read through obrolixIam; a null response gives an empty list.
        val data = ApiClient.query(
            "obrolixIam",
            GraphQLDocuments.LIST_TRANSLATED_NTFS_FROM_MNG,
            mapOf("target" to target),
            ListTranslatedNtfsFromMngData::class.java,
        )
        return data?.listTranslatedNtfsFromMng.orEmpty()
    }
}
