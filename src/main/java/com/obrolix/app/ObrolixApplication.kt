/*
 * Sets up process-wide services once, when the application object is created and before any
 * activity runs. The photo AI endpoint is copied from a string resource into PhotoAiRecognizer.
 * Then Cognito auth, the API plugin and S3 storage are registered with Amplify, and Amplify is
 * configured from the bundled raw configuration file. Both named API clients share one OkHttp
 * setup. An AmplifyException is only logged, so startup goes on with Amplify unconfigured.
 */
package com.obrolix.app

import android.app.Application
import android.util.Log
import com.amplifyframework.AmplifyException
import com.amplifyframework.api.aws.AWSApiPlugin
import com.amplifyframework.api.aws.OkHttpConfigurator
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration
import com.amplifyframework.storage.s3.AWSS3StoragePlugin
import java.util.concurrent.TimeUnit

class ObrolixApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This runs outside the try block, so the endpoint is assigned even when Amplify
        // configuration below throws.
        com.obrolix.app.data.PhotoAiRecognizer.endpoint = getString(R.string.photo_ai_endpoint)
        try {
            Amplify.addPlugin(AWSCognitoAuthPlugin())
            // The same OkHttp timeouts apply to both API clients.
            val okHttpConfigurator = OkHttpConfigurator { builder ->
                builder
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
            }
            val apiPlugin = AWSApiPlugin.builder()
                .configureClient("obrolixUserPools", okHttpConfigurator)
                .configureClient("obrolixIam", okHttpConfigurator)
                .build()
            Amplify.addPlugin(apiPlugin)
            Amplify.addPlugin(AWSS3StoragePlugin())
            val config = AmplifyConfiguration.fromConfigFile(applicationContext, R.raw.amplifyconfiguration)
            // Amplify takes plugins only before configure, which is why all three addPlugin calls
            // come first.
            Amplify.configure(config, applicationContext)
            Log.i(TAG, "Amplify configured successfully")
        } catch (e: AmplifyException) {
            Log.e(TAG, "Could not configure Amplify", e)
        }
    }

    companion object {
        private const val TAG = "obrolix"
    }
}
