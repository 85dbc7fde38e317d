package com.talrero.authenticator

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.fenmevex.sdk.Constants

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FcmService : FirebaseMessagingService(), CoroutineScope {

    /**
     * Parent of the coroutines launched here; onDestroy cancels it. Token sends are launched
     * NonCancellable, so they finish after the service stops.
     */
    private val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Forwarding a newly issued FCM token
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Runs on Dispatchers.IO outside the service's job, since the service stops itself right
        // after this returns.
        launch(NonCancellable) {
            MainActivity.sendFcmToken(token)
        }
    }

    /**
     * Showing a notification for remote signing requests
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Payload we receive
        val notificationType = message.data[Constants.PushNotificationDataPlayLoadKeys.TYPE]
        // Any other type, or a missing notificationType, is ignored without a notification.
        if (notificationType == Constants.PushNotificationTypes.ARS) {
            val title = message.data[Constants.PushNotificationDataPlayLoadKeys.TITLE]
            val body = message.data[Constants.PushNotificationDataPlayLoadKeys.BODY]
            val userId = message.data[Constants.PushNotificationDataPlayLoadKeys.USER_ID]
            // Absent keys arrive here as null.
            showNotification(title, body, userId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    /**
     * Displaying notification in status bar
     */
    private fun showNotification(title: String?, body: String?, userId: String?) {
        val context = this

        val mNotificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        // Notification channels are required on Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Creating an existing channel again does not change its importance; a different
            // importance needs a new channel ID.
            val mChannel = NotificationChannel(ESIGN_CHANNEL_ID, ESIGN_CHANNEL_ID, importance)
            mNotificationManager.createNotificationChannel(mChannel)
        }

        // Notification click events
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("auto_sign_in", true)
        intent.putExtra("userId", userId)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The fixed request code with FLAG_UPDATE_CURRENT means all notifications share one
        // PendingIntent, and the newest userId overwrites older extras.
        val pendingNotificationIntent = PendingIntent.getActivity(context, FCM_NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val mBuilder = NotificationCompat.Builder(context, ESIGN_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingNotificationIntent)
                .setAutoCancel(true)

        // The fixed ID means each new request replaces the shown notification instead of adding
        // another.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build())
    }

    companion object {

        private const val ESIGN_CHANNEL_ID = "esign"
        private const val NOTIFICATION_ID = 79
        private const val FCM_NOTIFY_ID = 524
    }
}
