package com.talrero.authenticator

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import com.fenmevex.sdk.Constants
import com.fenmevex.sdk.GoSignPreferences
import com.fenmevex.sdk.apis.Request
import com.fenmevex.sdk.apis.Response
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse
import com.fenmevex.sdk.managers.GoSignManager
import com.fenmevex.sdk.managers.SigningManager
import com.fenmevex.sdk.utils.Alerts
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * The launcher: a sign-in form with the fields of Credentials. A notification opens it with
 * auto_sign_in and userId, and the user is then signed in again with the credentials held for them.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.button_sign_in)!!.setOnClickListener {
            signIn(Credentials(text(R.id.edit_user_id), text(R.id.edit_password), text(R.id.edit_client_id),
                    text(R.id.edit_client_secret), text(R.id.edit_url)))
        }
        autoSignIn(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        autoSignIn(intent)
    }

    private fun text(id: Int): String = findViewById<EditText>(id)!!.text.toString().trim()

    /**
     * Signs the notification's user in again with the credentials held for them, else fills the
     * form's user id.
     */
    private fun autoSignIn(intent: Intent) {
        val userId = intent.getStringExtra("userId")
        if (!intent.getBooleanExtra("auto_sign_in", false) || userId == null) {
            return
        }
        val held = heldCredentials(userId)
        if (held != null) {
            signIn(held)
        } else {
            findViewById<EditText>(R.id.edit_user_id)!!.setText(userId)
        }
    }

    /**
     * Saves the SDK's user, client and URL, checks the password with the server, then opens the
     * SDK's pending authorisation screen.
     */
    private fun signIn(credentials: Credentials) {
        if (listOf(credentials.userId, credentials.password, credentials.clientId, credentials.clientSecret,
                        credentials.url).any { it.isEmpty() }) {
            Alerts.showErrorAlert(this, getString(R.string.GOSIGN_DEVICE_SETTINGS_MISSING_REQUIRED_DATA))
            return
        }
        GoSignPreferences.saveUserID(credentials.userId)
        GoSignPreferences.saveClientID(credentials.clientId)
        GoSignPreferences.saveClientSecret(credentials.clientSecret)
        GoSignPreferences.saveUrl(credentials.url)

        GoSignManager.getInstance().authenticateUser(this, credentials.password, object : GoSignManager.OnSessionListener {
            override fun onSuccess(response: Response) {
                hold(credentials)
                // A token FCM issued before anyone signed in is registered now, for this user.
                val token = GoSignPreferences.getSavedString(Constants.KEY_FCM_TOKEN, null)
                val accessToken = (response as AuthenticationResponse).accessToken
                if (token != null) {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute { registerFcmToken(token, accessToken) }
                }
                GoSignManager.getInstance().openPendingAuthorization(this@MainActivity, credentials.userId,
                        credentials.clientId, credentials.clientSecret, credentials.url)
            }

            override fun onFailure(response: Response?) {
                Alerts.showErrorAlert(this@MainActivity,
                        response?.errorDescription ?: getString(R.string.GOSIGN_COMMON_ERROR_MSG))
            }
        })
    }

    /** Keeps the user's credentials, encrypted with the SDK's key, for a later automatic sign-in. */
    private fun hold(credentials: Credentials) {
        GoSignPreferences.saveString(CREDENTIALS_KEY + credentials.userId, SigningManager.getInstance()
                .encryptData(getString(R.string.GOSIGN_APP_NAME), Gson().toJson(credentials)))
    }

    private fun heldCredentials(userId: String): Credentials? {
        val stored = GoSignPreferences.getSavedString(CREDENTIALS_KEY + userId, null) ?: return null
        val json = SigningManager.getInstance().decryptData(getString(R.string.GOSIGN_APP_NAME), stored)
        return Gson().fromJson(json, Credentials::class.java)
    }

    companion object {

        private const val CREDENTIALS_KEY = "credentials_"

        /**
         * Stores the FCM token where the SDK reads it and, with a user signed in, registers it
         * with the server for push notifications.
         */
        @JvmStatic
        fun sendFcmToken(token: String) {
            GoSignPreferences.saveString(Constants.KEY_FCM_TOKEN, token)
            if (GoSignPreferences.isRemember()) {
                registerFcmToken(token, GoSignPreferences.getUserAccessToken())
            }
        }

        /** Registers the FCM token with the server for the user of the access token. */
        private fun registerFcmToken(token: String, accessToken: String?) {
            val body = JsonObject()
            body.addProperty("device_token", token)
            // The push path that UnregisterPush deletes, sent through the SDK's own request helper.
            object : Request() {
                override fun send(): Response? = send("POST",
                        GoSignPreferences.getUrl() + "/v1/authorization/push/notification",
                        accessToken, body)

                override fun parseResponse(response: Response?): Response? = response
            }.send()
        }
    }
}
