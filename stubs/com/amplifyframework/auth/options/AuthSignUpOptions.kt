// Stand-in for the sign-in service's client library (Amplify): see README, "Stand-ins".
package com.amplifyframework.auth.options

import com.amplifyframework.auth.AuthUserAttributeKey

/**
 * Attributes are a key-to-value map here; real Amplify holds a list of AuthUserAttribute.
 */
class AuthSignUpOptions private constructor(val userAttributes: Map<String, String>) {
    class Builder internal constructor() {
        private val attributes = mutableMapOf<String, String>()

        fun userAttribute(key: AuthUserAttributeKey, value: String) = apply { attributes[key.keyString] = value }

        fun build() = AuthSignUpOptions(attributes.toMap())
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
