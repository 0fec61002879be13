/*
 * Sets up process-wide services once when the application starts. It registers the Cognito auth
 * plugin, configures Amplify from a raw config resource, then fills the shared Globals with the
 * video directory and API host. Last, it hands the purchases repository singleton to the API
 * helper singleton. The isStaging flag switches both the Amplify config and the API host together.
 */
package com.nornevik

import android.app.Application
import android.util.Log
import com.amplifyframework.AmplifyException
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration
import com.nornevik.purchases.PurchasesRepository
import com.nornevik.util.APIHelper

class App : Application(){
    lateinit var purchaseRepository: PurchasesRepository
    lateinit var apiHelper: APIHelper
    private var isStaging = false
    override fun onCreate() {
        super.onCreate()
        // Plugins must be added before Amplify.configure runs, so this comes first.
        Amplify.addPlugin(AWSCognitoAuthPlugin())
        try {
            var config = AmplifyConfiguration.fromConfigFile(applicationContext, R.raw.amplifyconfiguration)
            if (isStaging) {
                config = AmplifyConfiguration.fromConfigFile(applicationContext, R.raw.amplifyconfigurationdev)
            }
            Amplify.configure(config, applicationContext)
            Log.i("App", "Initialized Amplify")
        } catch (error: AmplifyException) {
            Log.e("App", "Could not initialize Amplify", error)
        }
        Globals.videoFileDirectory = getExternalFilesDir(null).toString()

        Globals.api_host = "api.service.example"
        if (isStaging) {
            Globals.api_host = "staging-api.service.example"
        }
        purchaseRepository = PurchasesRepository.getInstance(this)
        apiHelper = APIHelper.getInstance()
        apiHelper.purchasesRepository = purchaseRepository
    }
}
