// Stand-in for the sign-in service's client library (Amplify): see README, "Stand-ins".
package com.amplifyframework.auth

import com.amplifyframework.AmplifyException
import com.amplifyframework.auth.result.step.AuthSignInStep

open class AuthException(message: String, cause: Throwable? = null, recoverySuggestion: String = "") :
    AmplifyException(message, cause, recoverySuggestion) {
    /**
     * Nested exceptions carry no cause and an empty recovery suggestion, unlike Amplify's, whose
     * constructors take a cause and give one.
     */
    class UserNotConfirmedException : AuthException("The user is not confirmed.")
    class InvalidPasswordException : AuthException("The password does not meet the pool's policy.")
    class UsernameExistsException : AuthException("An account with this username already exists.")
    class InvalidParameterException(message: String) : AuthException(message)
    class UserNotFoundException : AuthException("No account has this username.")
}

open class AuthSession(val isSignedIn: Boolean)

class AuthUser(val userId: String, val username: String)

class AuthUserAttributeKey private constructor(val keyString: String) {
    companion object {
        @JvmStatic
        fun email() = AuthUserAttributeKey("email")
    }
}

class AuthNextSignInStep(val signInStep: AuthSignInStep)

class AuthSignInResult(val isSignInComplete: Boolean, val nextStep: AuthNextSignInStep)

class AuthSignUpResult(val isSignUpComplete: Boolean, val user: AuthUser)

class AuthResetPasswordResult(val isPasswordReset: Boolean)
