// Stand-in for the sign-in service (Amazon Cognito and Amplify's Cognito auth plugin): see README, "Stand-ins".
// CognitoUserPool is a plain in-process user pool that really checks accounts, passwords and codes;
// AWSCognitoAuthPlugin is the app-side client of it, answering on a background thread like the real one.
package com.amplifyframework.auth.cognito

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amplifyframework.AmplifyException
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthNextSignInStep
import com.amplifyframework.auth.AuthResetPasswordResult
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.AuthSignInResult
import com.amplifyframework.auth.AuthSignUpResult
import com.amplifyframework.auth.AuthUser
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.auth.result.step.AuthSignInStep
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class AWSCognitoUserPoolTokens(val accessToken: String, val idToken: String, val refreshToken: String)

class AuthSessionResult<T>(val value: T?)

class AWSCognitoAuthSession(isSignedIn: Boolean, val userPoolTokens: AuthSessionResult<AWSCognitoUserPoolTokens>) :
    AuthSession(isSignedIn)

class AWSCognitoAuthPlugin {
    val pluginKey = "awsCognitoAuthPlugin"
    private lateinit var poolId: String
    // The session survives app restarts in the app's own storage, as the real client's does.
    private lateinit var session: SharedPreferences
    private var pendingNewPasswordUser: String? = null
    private var lastResetUser: String? = null

    internal fun configure(configuration: JSONObject, context: Context) {
        poolId = configuration.optJSONObject("CognitoUserPool")?.optJSONObject("Default")?.optString("PoolId")
            ?.takeIf { it.isNotEmpty() }
            ?: throw AmplifyException("The auth configuration names no user pool.", null, "Add CognitoUserPool.Default.PoolId.")
        session = context.getSharedPreferences("com.amplifyframework.auth.session", Context.MODE_PRIVATE)
    }

    private val signedInUser: String? get() = session.getString("username", null)

    val currentUser: AuthUser?
        get() = signedInUser?.let { AuthUser(CognitoUserPool.userId(it), it) }

    fun signUp(username: String, password: String, options: AuthSignUpOptions,
               onSuccess: (AuthSignUpResult) -> Unit, onError: (AuthException) -> Unit) = request(onSuccess, onError) {
        // Only the email attribute reaches the pool; the real plugin sends every user attribute
        // given in the options.
        CognitoUserPool.signUp(username, password, options.userAttributes["email"] ?: username)
        AuthSignUpResult(false, AuthUser(CognitoUserPool.userId(username), username))
    }

    fun confirmSignUp(username: String, confirmationCode: String,
                      onSuccess: (AuthSignUpResult) -> Unit, onError: (AuthException) -> Unit) = request(onSuccess, onError) {
        CognitoUserPool.confirmSignUp(username, confirmationCode)
        AuthSignUpResult(true, AuthUser(CognitoUserPool.userId(username), username))
    }

    fun resendSignUpCode(username: String, onSuccess: (AuthSignUpResult) -> Unit, onError: (AuthException) -> Unit) =
        request(onSuccess, onError) {
            CognitoUserPool.resendSignUpCode(username)
            AuthSignUpResult(false, AuthUser(CognitoUserPool.userId(username), username))
        }

    fun signIn(username: String, password: String,
               onSuccess: (AuthSignInResult) -> Unit, onError: (AuthException) -> Unit) = request(onSuccess, onError) {
        if (CognitoUserPool.signIn(username, password)) {
            session.edit().putString("username", username).commit()
            AuthSignInResult(true, AuthNextSignInStep(AuthSignInStep.DONE))
        } else {
            pendingNewPasswordUser = username
            AuthSignInResult(false, AuthNextSignInStep(AuthSignInStep.CONFIRM_SIGN_IN_WITH_NEW_PASSWORD))
        }
    }

    /** Answers the pending new-password challenge of the last sign-in. */
    fun confirmSignIn(confirmationValue: String,
                      onSuccess: (AuthSignInResult) -> Unit, onError: (AuthException) -> Unit) = request(onSuccess, onError) {
        val username = pendingNewPasswordUser
            ?: throw AuthException.InvalidParameterException("There is no sign-in to confirm.")
        CognitoUserPool.setNewPassword(username, confirmationValue)
        pendingNewPasswordUser = null
        session.edit().putString("username", username).commit()
        AuthSignInResult(true, AuthNextSignInStep(AuthSignInStep.DONE))
    }

    fun resetPassword(username: String, onSuccess: (AuthResetPasswordResult) -> Unit, onError: (AuthException) -> Unit) =
        request(onSuccess, onError) {
            CognitoUserPool.resetPassword(username)
            lastResetUser = username
            AuthResetPasswordResult(false)
        }

    /** Applies to the user of the last resetPassword call. */
    fun confirmResetPassword(newPassword: String, confirmationCode: String,
                             onSuccess: () -> Unit, onError: (AuthException) -> Unit) = request({ onSuccess() }, onError) {
        val username = lastResetUser
            ?: throw AuthException.InvalidParameterException("No password reset was requested.")
        CognitoUserPool.confirmResetPassword(username, newPassword, confirmationCode)
    }

    fun fetchAuthSession(onSuccess: (AuthSession) -> Unit, onError: (AuthException) -> Unit) = request(onSuccess, onError) {
        // A signed-out user gets an error here, whereas real Amplify succeeds with a session whose
        // isSignedIn is false.
        val username = signedInUser ?: throw AuthException("The user is signed out.", null, "Sign in first.")
        // The access and refresh tokens are random UUIDs, not the JWTs a real Cognito pool issues.
        val tokens = AWSCognitoUserPoolTokens(UUID.randomUUID().toString(),
            CognitoUserPool.idToken(poolId, username), UUID.randomUUID().toString())
        AWSCognitoAuthSession(true, AuthSessionResult(tokens))
    }

    fun signOut(onSuccess: () -> Unit, onError: (AuthException) -> Unit) = request({ onSuccess() }, onError) {
        session.edit().remove("username").commit()
    }

    private fun <T> request(onSuccess: (T) -> Unit, onError: (AuthException) -> Unit, call: () -> T) {
        callbackThread.execute {
            val result = try {
                call()
            } catch (e: AuthException) {
                onError(e)
                return@execute
            }
            onSuccess(result)
        }
    }

    private companion object {
        val callbackThread = Executors.newSingleThreadExecutor { Thread(it, "cognito-stand-in").apply { isDaemon = true } }
    }
}

/**
 * The user pool itself: accounts, confirmation and reset codes, and the signed ID tokens the backend
 * stand-in checks. It lives as long as the process, as the real pool outlives the app.
 */
object CognitoUserPool {
    private const val TAG = "CognitoUserPool"

    private class Account(val username: String, var password: String, val email: String) {
        val userId = UUID.randomUUID().toString()
        var confirmed = false
        var mustChangePassword = false
        var signUpCode: String? = null
        var resetCode: String? = null
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    private val random = SecureRandom()
    private val tokenKey = ByteArray(32).also { random.nextBytes(it) }

    internal fun userId(username: String) = account(username).userId

    internal fun signUp(username: String, password: String, email: String) {
        checkPolicy(password)
        val account = Account(username, password, email)
        if (accounts.putIfAbsent(username, account) != null) throw AuthException.UsernameExistsException()
        account.signUpCode = sendCode(username)
    }

    internal fun confirmSignUp(username: String, code: String) {
        val account = account(username)
        // A wrong code gives a plain AuthException, where real Amplify gives
        // AuthException.CodeMismatchException; codes here also never expire, unlike Cognito's.
        if (account.signUpCode == null || account.signUpCode != code) throw AuthException("The code does not match.")
        account.confirmed = true
        account.signUpCode = null
    }

    internal fun resendSignUpCode(username: String) {
        val account = account(username)
        if (account.confirmed) throw AuthException.InvalidParameterException("The user is already confirmed.")
        account.signUpCode = sendCode(username)
    }

    /** True when signed in; false when the account must first choose a new password. */
    internal fun signIn(username: String, password: String): Boolean {
        val account = accounts[username]
        if (account == null || account.password != password) {
            throw AuthException("Incorrect username or password.", NotAuthorizedException("Incorrect username or password."))
        }
        if (!account.confirmed) throw AuthException.UserNotConfirmedException()
        return !account.mustChangePassword
    }

    internal fun setNewPassword(username: String, password: String) {
        checkPolicy(password)
        account(username).apply { this.password = password; mustChangePassword = false }
    }

    internal fun resetPassword(username: String) {
        account(username).resetCode = sendCode(username)
    }

    internal fun confirmResetPassword(username: String, password: String, code: String) {
        val account = account(username)
        if (account.resetCode == null || account.resetCode != code) throw AuthException("The code does not match.")
        checkPolicy(password)
        account.password = password
        account.resetCode = null
    }

    internal fun idToken(poolId: String, username: String): String {
        val account = account(username)
        // The token is signed with HS256 using a key that exists only in this process, has no exp
        // claim and uses the bare pool ID as issuer, whereas a real Cognito ID token is
        // RS256-signed, expires and names an issuer URL.
        val header = encode("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encode(JSONObject().put("sub", account.userId).put("email", account.email).put("iss", poolId)
            .put("token_use", "id").put("iat", System.currentTimeMillis() / 1000).toString().toByteArray())
        return "$header.$payload.${encode(sign("$header.$payload"))}"
    }

    // ---- stand-in calls, for tests and the start example (an administrator's calls on the real pool) ----

    /** The code last "sent" to this user, for sign-up or for a password reset. */
    fun confirmationCode(username: String): String? = accounts[username]?.let { it.resetCode ?: it.signUpCode }

    /** Creates a confirmed account, as an administrator can. */
    fun adminCreateUser(username: String, password: String) {
        // The account comes out confirmed and with no forced password change, unlike the real
        // AdminCreateUser, which leaves a user with a temporary password in FORCE_CHANGE_PASSWORD.
        signUp(username, password, username)
        confirmSignUp(username, accounts.getValue(username).signUpCode!!)
    }

    /** Makes the user choose a new password at the next sign-in. */
    fun adminRequireNewPassword(username: String) {
        account(username).mustChangePassword = true
    }

    /** The email an ID token issued by this pool names, or null for a token it did not issue. */
    fun verifyIdToken(token: String): String? {
        val parts = token.split(".")
        if (parts.size != 3 || encode(sign("${parts[0]}.${parts[1]}")) != parts[2]) return null
        return runCatching { JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE))).getString("email") }.getOrNull()
    }

    private fun account(username: String) = accounts[username] ?: throw AuthException.UserNotFoundException()

    private fun checkPolicy(password: String) {
        // No symbol is required, unlike Cognito's default password policy.
        if (password.length < 8 || password.none { it.isUpperCase() } || password.none { it.isLowerCase() } ||
            password.none { it.isDigit() }) throw AuthException.InvalidPasswordException()
    }

    private fun sendCode(username: String): String {
        val code = (random.nextInt(900000) + 100000).toString()
        // The code is only logged, never sent by email or SMS as the real pool does.
        Log.i(TAG, "Code for $username: $code")
        return code
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(tokenKey, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
