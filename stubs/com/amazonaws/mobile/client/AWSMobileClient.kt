// Stand-in for the sign-in service's SDK (AWS Cognito): see README, "Stand-ins".
package com.amazonaws.mobile.client

import com.amplifyframework.core.Amplify

/** Answers from the session the Amplify auth stand-in keeps. */
class AWSMobileClient private constructor() {
    fun isSignedIn(): Boolean = runCatching { Amplify.Auth.currentUser != null }.getOrDefault(false)

    companion object {
        private val instance = AWSMobileClient()

        @JvmStatic
        fun getInstance() = instance
    }
}
