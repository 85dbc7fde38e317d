/*
 * Robolectric tests for deregistering the device, for losing the signing key, and for push
 * handling: FCM token registration and notifications. Push cases run FcmService through
 * Robolectric, with onNewToken for tokens and handleIntent with a receive intent for data
 * messages. The test then taps the posted notification's content intent to start MainActivity,
 * whose autoSignIn uses credentials held by an earlier form sign-in. Checks cover the server's
 * device and push-token sets, the saved preferences, the Android key store, GoSignIntentHelper
 * data and the activities started for result.
 */
package com.talrero.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.revokepush.UnregisterPush;
import com.fenmevex.sdk.asynctasks.revokepush.UnRegisterPushTask;
import com.fenmevex.sdk.helper.GoSignIntentHelper;
import com.fenmevex.sdk.managers.GoSignManager;
import com.fenmevex.sdk.managers.SigningManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Deregistering the device, a changed device security, and push: FCM token and notifications. */
public class DeviceAndPushTest extends ServerTestBase {

    /**
     * Clears SigningManager's device-security-changed flag after each test, so a test that loses
     * its key passes no changed state to the next.
     */
    @After
    public void forgetSecurityChange() throws Exception {
        // The SDK's singletons outlive a test in Robolectric's sandbox.
        SigningManager.getInstance().setDeviceSecurityChanged(false);
    }

    @Test
    public void deregisterItemRefreshesAnExpiredTokenDeletesTheDeviceAndLocalDataAndFinishes() throws Exception {
        PendingAuthorizationRequest activity = registered("dave");
        await(() -> menuItem(activity, R.string.GOSIGN_MENU_DEREGISTER).isVisible());
        // With the access token expired, the deregister action has to refresh it first; afterwards
        // the saved expiry lies in the future.
        expireAccessToken();

        activity.onOptionsItemSelected(menuItem(activity, R.string.GOSIGN_MENU_DEREGISTER));
        await(activity::isFinishing);

        // Deregistration deletes the device on the server, clears the remember and registration
        // flags, and removes the user's alias from the key store.
        assertTrue(server.deviceIds("dave").isEmpty());
        assertTrue(GoSignPreferences.getUserAccessTokenExpiry() > System.currentTimeMillis());
        assertFalse(GoSignPreferences.isRemember());
        assertFalse(GoSignPreferences.isDeviceAlreadyRegistered());
        assertFalse(androidKeyStore().containsAlias("dave"));
    }

    @Test
    public void deregisterRefusedByTheServerShowsItsErrorAndKeepsLocalData() throws Exception {
        PendingAuthorizationRequest activity = registered("dave");
        String deviceId = GoSignPreferences.getDeviceSettings().getDeviceID();
        // Without a listener the device is deleted on the server only.
        GoSignManager.getInstance().deRegisterDevice(activity);
        await(() -> server.deviceIds("dave").isEmpty());
        assertTrue(GoSignPreferences.isDeviceAlreadyRegistered());

        activity.onOptionsItemSelected(menuItem(activity, R.string.GOSIGN_MENU_DEREGISTER));
        // The server refuses the deletion with its own message naming the device id, and the alert
        // shows it.
        await(() -> latestDialogShowing() && alertMessage().equals("no device " + deviceId));

        // On a refused deregister the activity stays open and no local data is removed.
        assertFalse(activity.isFinishing());
        assertTrue(GoSignPreferences.isRemember());
        assertTrue(GoSignPreferences.isDeviceAlreadyRegistered());
        assertTrue(androidKeyStore().containsAlias("dave"));
    }

    @Test
    public void signingWithTheKeyGoneDeregistersUnregistersPushByPathAndFinishesCancelled() throws Exception {
        queueRequest("dave", "Pay 10 EUR");
        PendingAuthorizationRequest activity = registered("dave");
        // With a user remembered, sendFcmToken registers on the calling thread, so the server has
        // the token at the next line without waiting.
        MainActivity.sendFcmToken("token-path");
        assertEquals(Set.of("token-path"), server.pushTokens("dave"));
        await(() -> activity.getPendingAuthorizationRequestFragment().getAuthorizedSigningResponse() != null);
        // Deleting the user's key from the Android key store makes the next authorisation take the
        // security-changed path.
        androidKeyStore().deleteEntry("dave");

        activity.findViewById(R.id.button_authorize).performClick();
        // By the time the security-changed alert shows, the server has deleted the device and
        // unregistered the push token.
        await(() -> securityChangedAlert() != null && server.deviceIds("dave").isEmpty()
                && server.pushTokens("dave").isEmpty());
        assertFalse(GoSignPreferences.isRemember());
        assertFalse(GoSignPreferences.isDeviceAlreadyRegistered());
        // DEVICE_DEREGISTERED is still unset here and becomes true only after the alert's OK is
        // pressed.
        assertNull(GoSignIntentHelper.getInstance().getData(Constants.IntentKeys.DEVICE_DEREGISTERED));

        securityChangedAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals(true, GoSignIntentHelper.getInstance().getData(Constants.IntentKeys.DEVICE_DEREGISTERED));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void tokensBeforeAndAfterSignInAreRegisteredAndBelow63UnregisteredInTheBody() {
        // Utils.getServerVersionADSS reads "6.2.0" as 62 (major 6, then minor 2), which puts
        // unregistering on the below-63 path the test is named for.
        server.setVersion("6.2.0");
        // A token that arrives before anyone signs in is only saved; the sign-in's success
        // callback in MainActivity then registers it on a pool thread, hence the wait.
        Robolectric.setupService(FcmService.class).onNewToken("token-early");
        await(() -> "token-early".equals(GoSignPreferences.getSavedString(Constants.KEY_FCM_TOKEN, null)));
        PendingAuthorizationRequest activity = signedIn("dave");
        await(() -> server.pushTokens("dave").contains("token-early"));

        // A token issued after sign-in is registered and replaces the saved one.
        Robolectric.setupService(FcmService.class).onNewToken("token-body");
        await(() -> server.pushTokens("dave").contains("token-body"));
        assertEquals("token-body", GoSignPreferences.getSavedString(Constants.KEY_FCM_TOKEN, null));

        // Unregistering token-body leaves only the earlier token on the server.
        new UnRegisterPushTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UnregisterPush("token-body"));
        await(() -> server.pushTokens("dave").equals(Set.of("token-early")));
        // parseResponse keeps the 200 status even when the body is the JSON literal null.
        assertEquals(200, new UnregisterPush("token-body").parseResponse(new Response(200, "OK", "null")).getStatusCode());
    }

    @Test
    public void authorisedSigningMessageNotifiesAndItsTapSignsTheHeldUserInAgain() {
        // Signing in through the form holds dave's encrypted credentials under his user id and
        // starts the pending authorisation screen for result.
        MainActivity first = signInThroughForm("dave", "dave-pass");
        await(() -> shadowOf(first).getNextStartedActivityForResult() != null);
        // Switching the saved user to carol lets the final assertion show that the tap signed dave
        // in again.
        GoSignPreferences.saveUserID("carol");

        // The notification takes its title and text from the message's title and body, and uses
        // the launcher icon.
        deliver("AUTHORISED_REMOTE_SIGNING", "dave");
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Signing request", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Approve it", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());

        // The tap's intent opens MainActivity, whose autoSignIn finds dave's held credentials and
        // signs in, starting the pending authorisation screen.
        MainActivity main = tap(notification);
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(PendingAuthorizationRequest.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("dave", GoSignPreferences.getUserID());
    }

    @Test
    public void otherTypesPostNothingAndATapForAUserWithNothingHeldFillsTheForm() {
        // A message of another type posts no notification.
        deliver("OTHER", "carol");
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());

        deliver("AUTHORISED_REMOTE_SIGNING", "carol");
        // carol never signed in, so no credentials are held for her: the form's user id is filled
        // and no activity is started.
        MainActivity main = tap(shadowOf(notificationManager()).getAllNotifications().get(0));
        assertEquals("carol", ((EditText) main.findViewById(R.id.edit_user_id)).getText().toString());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    /**
     * Searches every dialog shown, not just the latest, for a showing alert with the
     * security-changed message, and returns null when none matches.
     */
    private static AlertDialog securityChangedAlert() {
        String message = RuntimeEnvironment.getApplication().getString(R.string.GOSIGN_REMOTE_SIGNING_DIALOG_SECURITY_CHANGED);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.contentEquals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** A data message delivered through FCM's own path; message ids are unique, as FCM drops repeats. */
    private static void deliver(String type, String user) {
        // Built with FCM's receive action and the extras of a data message: type, title, body and
        // user id, plus a sender.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("notificationType", type).putExtra("title", "Signing request")
                .putExtra("body", "Approve it").putExtra("userId", user)
                .putExtra("from", "sender").putExtra("google.message_id", UUID.randomUUID().toString());
        // Notifications are read right after this returns, without waiting.
        Robolectric.setupService(FcmService.class).handleIntent(intent);
    }

    private static MainActivity tap(Notification notification) {
        // The saved intent of the notification's PendingIntent, read through Robolectric's shadow.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Building and setting up MainActivity with that intent runs onCreate, and with it
        // autoSignIn.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }
}
