// Stand-in for the sign-in service's client library (Amplify): see README, "Stand-ins".
package com.amplifyframework.core

import android.content.Context
import com.amplifyframework.AmplifyException
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import org.json.JSONObject

object Amplify {
    private var addedPlugin: AWSCognitoAuthPlugin? = null
    private var configuredPlugin: AWSCognitoAuthPlugin? = null

    /** The auth category; only usable once configure has succeeded. */
    val Auth: AWSCognitoAuthPlugin
        get() = configuredPlugin ?: throw IllegalStateException("Amplify is not configured.")

    fun addPlugin(plugin: AWSCognitoAuthPlugin) {
        addedPlugin = plugin
    }

    /** Fails unless a plugin was added first and the configuration names it under "auth". */
    fun configure(configuration: AmplifyConfiguration, context: Context) {
        // Nothing stops a second call from configuring again, unlike real Amplify, which throws an
        // AmplifyException on a repeated configure call.
        val plugin = addedPlugin ?: throw AmplifyException(
            "No auth plugin was added.", null, "Call Amplify.addPlugin before Amplify.configure.")
        val pluginConfiguration = configuration.json.optJSONObject("auth")
            ?.optJSONObject("plugins")?.optJSONObject(plugin.pluginKey)
            ?: throw AmplifyException("The configuration has no ${plugin.pluginKey} section.", null,
                "Add it under auth.plugins in amplifyconfiguration.json.")
        plugin.configure(pluginConfiguration, context)
        configuredPlugin = plugin
    }
}

class AmplifyConfiguration private constructor(internal val json: JSONObject) {
    companion object {
        @JvmStatic
        fun fromConfigFile(context: Context, configFileResourceId: Int): AmplifyConfiguration = try {
            AmplifyConfiguration(JSONObject(
                context.resources.openRawResource(configFileResourceId).bufferedReader().use { it.readText() }))
        } catch (e: Exception) {
            throw AmplifyException("Could not read the configuration file.", e, "Check res/raw.")
        }
    }
}
