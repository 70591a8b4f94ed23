// Stand-in for Amazon Cognito, as the app's Amplify Auth plugin calls it (JSON on POST /, by
// X-Amz-Target): the user pool (sign-up, confirmation, sign-in, token refresh, password reset,
// token revocation) and the identity pool (identities and temporary credentials for guests and
// signed-in users). Tokens are well-formed JWTs that are not signed; codes are "mailed" to the log
// and to a mailbox that GET /mailbox reads.
package stub.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import stub.api.Api
import stub.api.Caller
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CognitoException(val type: String, message: String) : Exception(message)

object Cognito {
    private const val REGION = "ap-northeast-1"
    private const val POOL_ID = "ap-northeast-1_obrolix"
    /**
     * Access and id tokens here always last an hour and refresh tokens never expire, whereas
     * Cognito takes all three lifetimes from the app client, with refresh tokens defaulting to 30
     * days.
     */
    private const val TOKEN_SECONDS = 3600L

    class User(val username: String, var password: String, val email: String) {
        val sub: String = UUID.randomUUID().toString()
        var confirmed = false
        var signUpCode: String? = null
        var resetCode: String? = null
    }

    class Mail(val username: String, val code: String, val purpose: String)
    private class Login(val username: String, val originJti: String)

    private val gson = Gson()
    private val random = SecureRandom()
    private val users = ConcurrentHashMap<String, User>()
    private val mailbox = ConcurrentHashMap<String, Mail>()
    private val refreshTokens = ConcurrentHashMap<String, Login>()
    private val revokedLogins = ConcurrentHashMap.newKeySet<String>()
    private val identityOwners = ConcurrentHashMap<String, String>() // identity id -> username ("" for a guest)
    private val userIdentities = ConcurrentHashMap<String, String>()
    private val credentials = ConcurrentHashMap<String, Pair<Caller, Long>>() // access key id -> caller, expiry

    fun lastMail(username: String): Mail? = mailbox[username]

    /** Answers one call; throws [CognitoException] for the error types Cognito answers with. */
    fun handle(target: String, req: JsonObject): JsonObject = when (target.substringAfterLast('.')) {
        "SignUp" -> signUp(req)
        "ConfirmSignUp" -> confirmSignUp(req)
        "ResendConfirmationCode" -> resendConfirmationCode(req)
        "InitiateAuth" -> initiateAuth(req)
        "ForgotPassword" -> forgotPassword(req)
        "ConfirmForgotPassword" -> confirmForgotPassword(req)
        "RevokeToken" -> revokeToken(req)
        "GetUser" -> getUser(req)
        "GetId" -> getId(req)
        "GetCredentialsForIdentity" -> getCredentialsForIdentity(req)
        else -> throw CognitoException("InvalidActionException", "Unsupported operation $target")
    }

    private fun signUp(req: JsonObject): JsonObject {
        val username = req.str("Username")
        val password = req.str("Password")
        val email = req.getAsJsonArray("UserAttributes")?.map { it.asJsonObject }
            ?.firstOrNull { it.str("Name") == "email" }?.str("Value").orEmpty()
        if (username.isBlank()) throw CognitoException("InvalidParameterException", "Username should not be empty")
        if (email.isBlank()) {
            throw CognitoException("InvalidParameterException", "Attributes did not conform to the schema: email: The attribute is required")
        }
        checkPassword(password)
        val user = User(username, password, email)
        if (users.putIfAbsent(username, user) != null) throw CognitoException("UsernameExistsException", "User already exists")
        user.signUpCode = mail(user, "SIGN_UP")
        return obj("UserConfirmed" to false, "UserSub" to user.sub, "CodeDeliveryDetails" to delivery(user))
    }

    private fun confirmSignUp(req: JsonObject): JsonObject {
        val user = user(req.str("Username"))
        if (user.confirmed) throw CognitoException("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED")
        // Codes here stay valid until they are used or replaced, whereas Cognito codes expire and
        // then fail with ExpiredCodeException.
        if (req.str("ConfirmationCode") != user.signUpCode) {
            throw CognitoException("CodeMismatchException", "Invalid verification code provided, please try again.")
        }
        user.confirmed = true
        user.signUpCode = null
        Api.onUserConfirmed(user.username, user.email)
        return JsonObject()
    }

    private fun resendConfirmationCode(req: JsonObject): JsonObject {
        val user = user(req.str("Username"))
        if (user.confirmed) throw CognitoException("InvalidParameterException", "User is already confirmed.")
        user.signUpCode = mail(user, "SIGN_UP")
        return obj("CodeDeliveryDetails" to delivery(user))
    }

    private fun initiateAuth(req: JsonObject): JsonObject {
        val params = req.getAsJsonObject("AuthParameters") ?: JsonObject()
        return when (req.str("AuthFlow")) {
            "USER_PASSWORD_AUTH" -> {
                val user = user(params.str("USERNAME"))
                if (user.password != params.str("PASSWORD")) throw CognitoException("NotAuthorizedException", "Incorrect username or password.")
                if (!user.confirmed) throw CognitoException("UserNotConfirmedException", "User is not confirmed.")
                val login = Login(user.username, UUID.randomUUID().toString())
                val refreshToken = randomText(64)
                refreshTokens[refreshToken] = login
                authResult(user, login, refreshToken, req.str("ClientId"))
            }
            "REFRESH_TOKEN", "REFRESH_TOKEN_AUTH" -> {
                val refreshToken = params.str("REFRESH_TOKEN")
                val login = refreshTokens[refreshToken] ?: throw CognitoException("NotAuthorizedException", "Invalid Refresh Token")
                // The same refresh token comes back in the result, whereas Cognito's refresh
                // response leaves RefreshToken out unless refresh token rotation is turned on.
                authResult(user(login.username), login, refreshToken, req.str("ClientId"))
            }
            else -> throw CognitoException("InvalidParameterException", "Unsupported AuthFlow ${req.str("AuthFlow")}")
        }
    }

    private fun authResult(user: User, login: Login, refreshToken: String, clientId: String): JsonObject {
        val now = System.currentTimeMillis() / 1000
        val common = mapOf(
            "sub" to user.sub, "iss" to "https://cognito-idp.$REGION.amazonaws.com/$POOL_ID",
            "origin_jti" to login.originJti, "auth_time" to now, "iat" to now, "exp" to now + TOKEN_SECONDS,
        )
        val access = jwt(common + mapOf(
            "token_use" to "access", "client_id" to clientId, "scope" to "aws.cognito.signin.user.admin",
            "jti" to UUID.randomUUID().toString(), "username" to user.username,
        ))
        val id = jwt(common + mapOf(
            "token_use" to "id", "aud" to clientId, "jti" to UUID.randomUUID().toString(),
            "cognito:username" to user.username, "email" to user.email, "email_verified" to true,
        ))
        return obj("ChallengeParameters" to JsonObject(), "AuthenticationResult" to obj(
            "AccessToken" to access, "IdToken" to id, "RefreshToken" to refreshToken,
            "ExpiresIn" to TOKEN_SECONDS, "TokenType" to "Bearer",
        ))
    }

    private fun forgotPassword(req: JsonObject): JsonObject {
        val user = user(req.str("Username"))
        user.resetCode = mail(user, "FORGOT_PASSWORD")
        return obj("CodeDeliveryDetails" to delivery(user))
    }

    private fun confirmForgotPassword(req: JsonObject): JsonObject {
        val user = user(req.str("Username"))
        if (user.resetCode == null || req.str("ConfirmationCode") != user.resetCode) {
            throw CognitoException("CodeMismatchException", "Invalid verification code provided, please try again.")
        }
        checkPassword(req.str("Password"))
        user.password = req.str("Password")
        user.resetCode = null
        return JsonObject()
    }

    private fun revokeToken(req: JsonObject): JsonObject {
        val login = refreshTokens.remove(req.str("Token"))
            ?: throw CognitoException("UnsupportedTokenTypeException", "The token is not a valid refresh token")
        revokedLogins += login.originJti
        return JsonObject()
    }

    private fun getUser(req: JsonObject): JsonObject {
        val user = signedInUser(req.str("AccessToken")) ?: throw CognitoException("NotAuthorizedException", "Invalid Access Token")
        val attributes = listOf("sub" to user.sub, "email_verified" to "true", "email" to user.email)
            .map { (name, value) -> obj("Name" to name, "Value" to value) }
        return obj("Username" to user.username, "UserAttributes" to gson.toJsonTree(attributes))
    }

    private fun getId(req: JsonObject): JsonObject {
        val region = req.str("IdentityPoolId").substringBefore(':')
        val username = loginsUser(req)
        if (username == null) {
            val id = "$region:${UUID.randomUUID()}"
            identityOwners[id] = ""
            return obj("IdentityId" to id)
        }
        val id = userIdentities.computeIfAbsent(username) { "$region:${UUID.randomUUID()}" }
        identityOwners[id] = username
        Api.onIdentity(username, id)
        return obj("IdentityId" to id)
    }

    private fun getCredentialsForIdentity(req: JsonObject): JsonObject {
        val identityId = req.str("IdentityId")
        val owner = identityOwners[identityId]
            ?: throw CognitoException("ResourceNotFoundException", "Identity '$identityId' not found.")
        if (owner.isNotEmpty() && loginsUser(req) != owner) throw CognitoException("NotAuthorizedException", "Invalid login token.")
        val accessKeyId = "ASIA" + (1..16).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[random.nextInt(32)] }.joinToString("")
        val expiration = System.currentTimeMillis() / 1000 + TOKEN_SECONDS
        credentials[accessKeyId] = Caller(owner.ifEmpty { null }, identityId) to expiration
        return obj("IdentityId" to identityId, "Credentials" to obj(
            "AccessKeyId" to accessKeyId, "SecretKey" to randomText(40),
            "SessionToken" to randomText(160), "Expiration" to expiration,
        ))
    }

    /** The caller of an API request from its Authorization value: a user pool access token or a SigV4 header. */
    fun caller(authorization: String?): Caller {
        if (authorization.isNullOrBlank()) throw CognitoException("UnauthorizedException", "Missing authorization")
        if (authorization.startsWith("AWS4-HMAC-SHA256")) {
            // Only the access key ID is read. The SigV4 signature, secret key and session token
            // are never checked, whereas AWS rejects a request whose signature does not match.
            val accessKeyId = Regex("Credential=([^/,\\s]+)/").find(authorization)?.groupValues?.get(1)
            val (caller, expiration) = credentials[accessKeyId]
                ?: throw CognitoException("UnauthorizedException", "The security token included in the request is invalid.")
            if (expiration < System.currentTimeMillis() / 1000) throw CognitoException("UnauthorizedException", "The security token has expired.")
            return caller
        }
        val user = signedInUser(authorization) ?: throw CognitoException("UnauthorizedException", "Valid authorization header not provided.")
        return Caller(user.username, userIdentities[user.username])
    }

    private fun expired(claims: JsonObject) = (claims.get("exp")?.asLong ?: 0) < System.currentTimeMillis() / 1000

    /** The user of a live access token (not expired, not revoked). */
    private fun signedInUser(accessToken: String): User? {
        val claims = claims(accessToken) ?: return null
        if (claims.str("token_use") != "access" || claims.str("origin_jti") in revokedLogins) return null
        if (expired(claims)) return null
        return users[claims.str("username")]?.takeIf { it.confirmed }
    }

    /** The user whose id token stands in the request's Logins map, or null for a guest. */
    private fun loginsUser(req: JsonObject): String? {
        // The first Logins entry is taken whatever provider its key names, whereas Cognito
        // Identity matches each key to a provider configured on the pool and checks that
        // provider's token.
        val token = req.getAsJsonObject("Logins")?.entrySet()?.firstOrNull()?.value?.asString ?: return null
        val claims = claims(token) ?: throw CognitoException("NotAuthorizedException", "Invalid login token. Not a valid OpenId Connect identity token.")
        if (expired(claims)) {
            throw CognitoException("NotAuthorizedException", "Invalid login token. Token expired.")
        }
        return claims.str("cognito:username").takeIf { users[it]?.confirmed == true }
            ?: throw CognitoException("NotAuthorizedException", "Invalid login token.")
    }

    private fun user(username: String): User =
        users[username] ?: throw CognitoException("UserNotFoundException", "User does not exist.")

    private fun checkPassword(password: String) {
        // Only length is checked, whereas Cognito applies the pool's password policy, which by
        // default also asks for numbers, symbols, and upper and lower case letters.
        if (password.length < 8) {
            throw CognitoException("InvalidPasswordException", "Password did not conform with policy: Password not long enough")
        }
    }

    private fun mail(user: User, purpose: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        mailbox[user.username] = Mail(user.username, code, purpose)
        log("mail to ${user.email} (${user.username}): $purpose code $code")
        return code
    }

    private fun delivery(user: User) = obj(
        "AttributeName" to "email", "DeliveryMedium" to "EMAIL",
        "Destination" to user.email.first() + "***@" + user.email.substringAfter('@', "***"),
    )

    private fun jwt(claims: Map<String, Any>): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // Random bytes fill the signature part, so a library that verifies tokens against
        // Cognito's published keys rejects these.
        val signature = ByteArray(32).also { random.nextBytes(it) }
        return listOf(gson.toJson(mapOf("kid" to "stub", "alg" to "RS256")).toByteArray(), gson.toJson(claims).toByteArray(), signature)
            .joinToString(".") { encoder.encodeToString(it) }
    }

    private fun claims(token: String): JsonObject? = runCatching {
        // The payload is read with no signature or issuer check, whereas Cognito rejects tokens it
        // did not sign.
        JsonParser.parseString(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).asJsonObject
    }.getOrNull()

    private fun randomText(length: Int): String {
        val bytes = ByteArray(length).also { random.nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).take(length)
    }

    private fun obj(vararg fields: Pair<String, Any>): JsonObject = JsonObject().apply {
        fields.forEach { (name, value) -> add(name, value as? com.google.gson.JsonElement ?: gson.toJsonTree(value)) }
    }

    private fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
}
