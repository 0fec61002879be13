// Stand-in for the sign-in service's client library (Amplify): see README, "Stand-ins".
package com.amplifyframework

open class AmplifyException(
    message: String,
    cause: Throwable?,
    val recoverySuggestion: String
) : Exception(message, cause)
