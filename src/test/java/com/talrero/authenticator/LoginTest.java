/*
 * Drives signing in from end to end against the signing server that ServerTestBase starts for each
 * test. The flow runs from the MainActivity form to the SDK's PendingAuthorizationRequest screen,
 * for users whose profiles ask for OTPs, a QR scan or nothing, and then through token refresh and
 * revoke. Each step idles the main looper through await until the SDK's background work shows its
 * result. One-time codes and QR values are not known in advance, so issued reads them from what
 * the server printed to serverOutput, and the server must print a value before it is read.
 */
package com.talrero.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.LoginAuthentication;
import com.fenmevex.sdk.apis.authentication.RevokeToken;
import com.fenmevex.sdk.apis.ras.responses.GetDeviceSettingsResponse;
import com.fenmevex.sdk.asynctasks.authentication.AuthenticationTask;
import com.fenmevex.sdk.dialogs.OtpVerifyDialog;
import com.fenmevex.sdk.managers.GoSignManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Signing in: the form, the SDK's login for each authentication profile, refresh and revoke. */
public class LoginTest extends ServerTestBase {

    @Test
    public void formChecksThePasswordThenOpensTheSdkScreen() {
        MainActivity main = signInThroughForm("dave", "dave-pass");
        // The form starts the SDK screen only after the server has answered, so the test idles
        // until a start is recorded. peek leaves the start queued for the get on the next line.
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PendingAuthorizationRequest.class.getName(), started.getComponent().getClassName());
        // The user ID and URL typed into the form end up in the SDK preferences.
        assertEquals("dave", GoSignPreferences.getUserID());
        assertEquals(server.getBaseUrl(), GoSignPreferences.getUrl());
    }

    @Test
    public void formShowsTheServersErrorForAWrongPasswordAndRefusesAnEmptyField() {
        MainActivity main = signInThroughForm("dave", "wrong");
        // The alert text is the server's own error message, taken from its data file.
        await(() -> latestDialogShowing());
        assertEquals("wrong user name or password", alertMessage());
        // A refused password starts no activity, so get returns null.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        latestAlert().dismiss();
        ((EditText) main.findViewById(R.id.edit_password)).setText("");
        // With the password empty, the form refuses the click itself, and the alert is already
        // there without an await.
        main.findViewById(R.id.button_sign_in).performClick();
        assertEquals(main.getString(R.string.GOSIGN_DEVICE_SETTINGS_MISSING_REQUIRED_DATA), alertMessage());
    }

    @Test
    public void otpProfileTakesTheIssuedOtpsAndRefusesWrongOrEmptyOnes() {
        PendingAuthorizationRequest activity = openSdkScreen("alice");
        // The dialog fragment is looked up by its class name used as a tag. Waiting for a shown
        // dialog as well keeps the test from reading views before the dialog's window exists.
        await(() -> otpDialog(activity) != null && latestDialogShowing());
        Dialog dialog = otpDialog(activity).getDialog();
        // The fields are found by their OTP type tags, so alice's profile must ask for both an SMS
        // and an email code.
        EditText sms = dialog.getWindow().getDecorView().findViewWithTag(Constants.OTPTypes.OTP_TYPE_SMS);
        EditText email = dialog.getWindow().getDecorView().findViewWithTag(Constants.OTPTypes.OTP_TYPE_EMAIL);
        View ok = latestAlert().getButton(Dialog.BUTTON_POSITIVE);

        // With both fields empty, the click is refused locally, and the SMS field gets an error.
        ok.performClick();
        assertNotNull(sms.getError());

        sms.setText(issued("OTP alice SMS_OTP (\\d+)"));
        // The wrong email code always differs from the issued one: if 000000 was issued, 111111 is
        // sent, and otherwise 000000 is sent.
        email.setText("000000".equals(issued("OTP alice EMAIL_OTP (\\d+)")) ? "111111" : "000000");
        ok.performClick();
        // The server's refusal shows as a new alert, so the test waits until the latest alert is
        // no longer the OTP dialog, which stays open for another try.
        await(() -> latestAlert() != dialog);
        assertEquals("wrong or missing EMAIL_OTP", alertMessage());
        assertTrue(dialog.isShowing());

        // issued returns the last match, so a code printed after the first read is the one used
        // here.
        email.setText(issued("OTP alice EMAIL_OTP (\\d+)"));
        ok.performClick();
        awaitSignedIn(activity);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void qrProfileVerifiesTheScannedCode() {
        PendingAuthorizationRequest activity = openSdkScreen("bob");
        // bob's profile makes the SDK start a scanner for result with SCAN_QR_CODE_ACTION. The
        // test answers that request as a scanner would.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PendingAuthorizationRequest.SCAN_QR_CODE_ACTION, scan.intent.getAction());

        // The reply is RESULT_OK to the very intent the screen started, and it carries the code
        // the server printed for bob.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(PendingAuthorizationRequest.SCAN_RESULT, issued("QR bob (\\w+)")));
        awaitSignedIn(activity);
    }

    @Test
    public void noAuthenticationProfileTakesTheTokensFromTokenInfo() {
        // dave's profile adds no step, so the tokens from the sign-in are enough.
        awaitSignedIn(openSdkScreen("dave"));
    }

    @Test
    public void registeredDevicesAreCheckedFromVersion65Only() {
        // A saved device ID under dave makes the device look registered before signing in.
        GoSignPreferences.saveUserID("dave");
        GetDeviceSettingsResponse stale = new GetDeviceSettingsResponse();
        stale.setDeviceID("forgotten-device");
        GoSignPreferences.saveDeviceSettings(stale);

        server.setVersion("6.2.0");
        signedIn("dave");
        assertEquals("forgotten-device", GoSignPreferences.getDeviceSettings().getDeviceID());

        // At 6.2.0 the stale ID is kept as it was, while at 6.5.0 it no longer counts as
        // registered.
        server.setVersion("6.5.0");
        signedIn("dave");
        assertFalse(GoSignPreferences.isDeviceAlreadyRegistered());
    }

    @Test
    public void anExpiredTokenIsRefreshedUntilTheRefreshTokenIsRevoked() {
        PendingAuthorizationRequest activity = registered("dave");
        await(() -> activity.findViewById(R.id.button_refresh).getVisibility() == View.VISIBLE);
        // Kept so that a refreshed token can be told apart from the old one.
        String accessToken = GoSignPreferences.getUserAccessToken();

        // An expiry of 0 makes the token look expired, so the refresh click fetches a new access
        // token, and the screen stays open.
        expireAccessToken();
        activity.findViewById(R.id.button_refresh).performClick();
        await(() -> !GoSignPreferences.getUserAccessToken().equals(accessToken));
        assertFalse(activity.isFinishing());

        // A non-JSON 502 reply still parses into a response that keeps its status code.
        assertEquals(200, new RevokeToken().send().getStatusCode());
        assertEquals(502, new RevokeToken().parseResponse(new Response(502, "Bad Gateway", "<html>Bad Gateway</html>")).getStatusCode());
        expireAccessToken();
        activity.findViewById(R.id.button_refresh).performClick();
        // Once the refresh token is revoked, refreshing fails and the screen finishes cancelled.
        // The extra is read with a default of true, so the check passes only if KEY_TOKEN_EXPIRED
        // is present and false.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra(Constants.KEY_TOKEN_EXPIRED, true));
    }

    @Test
    public void aLoginTaskWithoutAListenerEndsQuietlyAndARefusedClientTokenFinishesWithoutAnAlert() {
        PendingAuthorizationRequest activity = registered("dave");
        AuthenticationTask task = new AuthenticationTask(activity);
        task.execute(new LoginAuthentication(activity, server.getBaseUrl(), "authenticator-app", "app-secret", "client_credentials"));
        // The check is only that the client_credentials login task reaches FINISHED.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        // An unusable client token makes the login fail, and the screen must finish with no dialog
        // left showing.
        GoSignPreferences.saveClientAccessToken("expired");
        GoSignManager.getInstance().generateLoginAuthentication(activity);
        await(activity::isFinishing);
        assertFalse(latestDialogShowing());
    }

    /**
     * Signed in means the fragment exists. The SDK has then kept the remember flag, read the
     * server's version, and stored the token under access_token plus the user ID in a form other
     * than the plain token.
     */
    private void awaitSignedIn(PendingAuthorizationRequest activity) {
        await(() -> activity.getPendingAuthorizationRequestFragment() != null);
        assertTrue(GoSignPreferences.isRemember());
        assertEquals("6.5.0", GoSignPreferences.getAbout().getVersion());
        String stored = preferences().getString("access_token" + GoSignPreferences.getUserID(), "");
        assertFalse(stored.isEmpty());
        assertNotEquals(stored, GoSignPreferences.getUserAccessToken());
    }

    private static OtpVerifyDialog otpDialog(Activity activity) {
        return (OtpVerifyDialog) activity.getFragmentManager().findFragmentByTag(OtpVerifyDialog.class.getCanonicalName());
    }

    /**
     * Returns group 1 of the last match in everything the server printed during this test, or null
     * if nothing matched. The pattern needs one capturing group.
     */
    private String issued(String line) {
        Matcher matcher = Pattern.compile(line).matcher(serverOutput.toString());
        String last = null;
        while (matcher.find()) {
            last = matcher.group(1);
        }
        return last;
    }
}
