// Stand-in for the sign-in service's client library (Amplify): see README, "Stand-ins".
package com.amplifyframework.auth.result.step

/**
 * Only these two steps exist here; Amplify's enum has more.
 */
enum class AuthSignInStep {
    CONFIRM_SIGN_IN_WITH_NEW_PASSWORD,
    DONE
}
