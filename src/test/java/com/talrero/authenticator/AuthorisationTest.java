/*
 * Robolectric tests that drive the SDK's PendingAuthorizationRequest screen through registration,
 * showing a request, authorising it by fingerprint, and declining it. The ServerTestBase helpers
 * do the setup: registered and signedIn start a user's session, queueRequest puts a pending
 * request on the server, and await waits until a condition holds. Each test then acts through
 * views, dialogs, menu items and the fingerprint shadow. It checks the activity's result, the
 * saved preferences, the Android key store and the server's recorded devices and transaction
 * states. A registration listener is installed before each test and removed after it, because
 * GoSignManager is a singleton.
 */
package com.talrero.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.webkit.WebView;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.apis.ras.responses.GetAuthorizedSigningResponse;
import com.fenmevex.sdk.dialogs.RequestSigningDialog;
import com.fenmevex.sdk.fragments.PendingAuthorizationRequestFragment;
import com.fenmevex.sdk.managers.GoSignManager;
import com.fenmevex.sdk.managers.KeypairManager;
import com.fenmevex.sdk.managers.SigningManager;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Registration, and showing, authorising and declining a pending request, against the server stand-in. */
public class AuthorisationTest extends ServerTestBase {

    /**
     * Tag the signing dialog fragment is looked up by in the activity's fragment manager;
     * openSigningDialog finds it under this name and waits for it to resume.
     */
    private static final String SIGNING_DIALOG = RequestSigningDialog.class.getCanonicalName();
    /**
     * Outcomes the registration listener reports, in order, as "succeeded" or "failed <status>";
     * JUnit builds a new test instance for each test, so every test starts with an empty list.
     */
    private final List<String> registrations = new ArrayList<>();

    @Before
    public void listenToRegistrations() {
        // Registration outcomes reach the test through this listener on the GoSignManager
        // singleton; a null response is recorded as "failed null".
        GoSignManager.getInstance().setDeviceRegistrationListener(new GoSignManager.DeviceRegistrationListener() {
            @Override
            public void deviceRegistrationSucceeded(Activity context) {
                registrations.add("succeeded");
            }

            @Override
            public void deviceRegistrationFailed(Activity context, Response response) {
                registrations.add("failed " + (response == null ? null : response.getStatusCode()));
            }
        });
    }

    @After
    public void stopListening() {
        // Cleared after each test, because the GoSignManager singleton would otherwise keep
        // calling into a finished test's list.
        GoSignManager.getInstance().setDeviceRegistrationListener(null);
    }

    @Test
    public void acceptedConsentRegistersAnRsaKeyUnderTheUserId() throws Exception {
        // The assertions below run without waiting, so registration has already completed when
        // registered returns.
        registered("dave");

        assertEquals(List.of("succeeded"), registrations);
        // The server lists exactly one device for dave: the id held in the saved device settings.
        assertEquals(server.deviceIds("dave"), Set.of(GoSignPreferences.getDeviceSettings().getDeviceID()));
        // The key pair sits in the Android key store with the user id as its alias; dave's is a
        // 2048-bit RSA key.
        RSAPublicKey key = (RSAPublicKey) androidKeyStore().getCertificate("dave").getPublicKey();
        assertEquals(2048, key.getModulus().bitLength());

        SigningManager signing = SigningManager.getInstance();
        // signData is called only after initSignature reports success for the default RSA
        // algorithm.
        assertTrue(signing.initSignature(SigningManager.DEFAULT_SIGNATURE_ALGORITHM_RSA));
        byte[] data = "<AuthorisationData/>".getBytes();
        assertTrue(signing.verifyData(data, signing.signData(data), key));
        // A second sign-and-verify checks that one initSignature serves repeated signatures.
        assertTrue(signing.verifyData(data, signing.signData(data), key));
    }

    @Test
    public void registrationRefusedByTheServerTellsTheListenerAndAlerts() {
        PendingAuthorizationRequest activity = signedIn("dave");
        // Waits for the consent alert to be built, since getButton returns null until then.
        await(() -> latestDialogShowing() && latestAlert().getButton(Dialog.BUTTON_POSITIVE) != null);
        // The saved tokens are replaced with values the server does not know before consent is
        // given, so the registration call is refused with 401.
        GoSignPreferences.saveTokenData(new Gson().fromJson(
                "{\"access_token\":\"bogus\",\"refresh_token\":\"bogus\",\"expires_in\":\"3600\"}", AuthenticationResponse.class));
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();

        await(() -> !registrations.isEmpty() && latestDialogShowing());
        assertEquals(List.of("failed 401"), registrations);
        // The alert shows the server's refusal text.
        assertEquals("unknown or expired user access token", alertMessage());
        assertFalse(GoSignPreferences.isDeviceAlreadyRegistered());
        assertTrue(server.deviceIds("dave").isEmpty());
        // The activity finishes cancelled, and its result intent carries KEY_TOKEN_EXPIRED set to
        // true.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(Constants.KEY_TOKEN_EXPIRED, false));
    }

    @Test
    public void cancelledConsentFinishesWithResultCanceled() {
        PendingAuthorizationRequest activity = signedIn("dave");
        await(() -> latestDialogShowing() && latestAlert().getButton(Dialog.BUTTON_NEGATIVE) != null);
        // The negative button declines registration, so neither the saved registration flag nor
        // the server gains a device.
        latestAlert().getButton(Dialog.BUTTON_NEGATIVE).performClick();

        await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(GoSignPreferences.isDeviceAlreadyRegistered());
        assertTrue(server.deviceIds("dave").isEmpty());
    }

    @Test
    public void nothingPendingShowsTheEmptyStateAndRefreshShowsABase64Request() throws Exception {
        PendingAuthorizationRequest activity = registered("carol");
        // The test waits for the deregister item to appear before it checks the empty state.
        await(() -> menuItem(activity, R.string.GOSIGN_MENU_DEREGISTER).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_no_records).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_refresh).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_request).getVisibility());
        assertFalse(menuItem(activity, R.string.GOSIGN_COMMON_DECLINE).isVisible());

        // The request text is queued base64-encoded, and the assertion after refresh expects
        // markup, so the fragment decodes it before loading the WebView.
        queueRequest("carol", "PGI+UGF5IDEwIEVVUjwvYj4=");
        activity.findViewById(R.id.button_refresh).performClick();
        awaitRequestShown(activity);
        assertEquals("<b>Pay 10 EUR</b>", shownText(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_no_pending_request).getVisibility());
        // With a request shown, the decline item replaces deregister in the menu.
        assertTrue(menuItem(activity, R.string.GOSIGN_COMMON_DECLINE).isVisible());
        assertFalse(menuItem(activity, R.string.GOSIGN_MENU_DEREGISTER).isVisible());

        GetAuthorizedSigningResponse shown = fragment(activity).getAuthorizedSigningResponse();
        // A response whose request is a different base64 payload hides the authorize button, and
        // passing back the shown response restores it, so the button's visibility follows each
        // response passed in.
        fragment(activity).getAuthorizationRequestPostExecution(new Gson().fromJson(
                "{\"request\":\"PEF1dGhvcmlzYXRpb25EYXRhLz4=\"}", GetAuthorizedSigningResponse.class));
        assertEquals(View.GONE, activity.findViewById(R.id.button_authorize).getVisibility());
        fragment(activity).getAuthorizationRequestPostExecution(shown);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_authorize).getVisibility());
    }

    @Test
    public void fingerprintSignsWithTheEcKeyAndTheServerAuthorises() throws Exception {
        String id = queueRequest("carol", "<b>Pay 10 EUR</b>");
        PendingAuthorizationRequest activity = registered("carol");
        awaitRequestShown(activity);
        assertEquals("<b>Pay 10 EUR</b>", shownText(activity));
        // carol's key is an elliptic-curve key with a 256-bit group order, unlike dave's RSA key.
        assertEquals(256, ((ECPublicKey) androidKeyStore().getCertificate("carol").getPublicKey()).getParams().getOrder().bitLength());

        authoriseWithFingerprint(activity);

        await(activity::isFinishing);
        // transactionStatus reads the server's state for the queued id, which here has moved from
        // PENDING to AUTHORISED.
        assertEquals("AUTHORISED", transactionStatus(id));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.GOSIGN_REMOTE_SIGNING_DIALOG_SIGN_SUCCESS)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void signatureThatDoesNotVerifyIsRefusedAfterTheExpiredTokenIsRefreshed() throws Exception {
        String id = queueRequest("dave", "Pay 10 EUR");
        PendingAuthorizationRequest activity = registered("dave");
        awaitRequestShown(activity);
        // A new 2048-bit RSA hardware key pair is generated after registration, and the test then
        // expects the server to refuse the signature as not verifying.
        KeypairManager.getInstance().generateHardwareKeyPair(2048, "RSA");
        // expireAccessToken returns the token it expired, so the later inequality proves a refresh
        // ran before the authorisation call.
        String token = expireAccessToken();

        authoriseWithFingerprint(activity);

        await(() -> latestDialogShowing() && String.valueOf(shadowOf(latestAlert()).getMessage()).contains("does not verify"));
        assertNotEquals(token, GoSignPreferences.getUserAccessToken());
        // The refused transaction stays PENDING.
        assertEquals("PENDING", transactionStatus(id));
        GetAuthorizedSigningResponse shown = fragment(activity).getAuthorizedSigningResponse();
        // OK on the refusal alert refetches the request: the shown response object is replaced by
        // one for the same transaction, and the activity stays open.
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> fragment(activity).getAuthorizedSigningResponse() != shown);
        assertEquals(id, fragment(activity).getAuthorizedSigningResponse().getTransactionID());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_request).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fingerprintErrorSevenDismissesAndFiveAlsoRefetches() throws Exception {
        String id = queueRequest("carol", "Pay 10 EUR");
        PendingAuthorizationRequest activity = registered("carol");
        awaitRequestShown(activity);
        GetAuthorizedSigningResponse shown = fragment(activity).getAuthorizedSigningResponse();

        RequestSigningDialog signing = openSigningDialog(activity);
        Dialog dialog = signing.getDialog();
        // 7 is FingerprintManager's lockout error: the dialog closes but the shown response object
        // stays the same, so nothing is refetched.
        signing.onError(7);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        await(() -> !dialog.isShowing());
        assertSame(shown, fragment(activity).getAuthorizedSigningResponse());

        RequestSigningDialog again = openSigningDialog(activity);
        Dialog second = again.getDialog();
        // 5 is FingerprintManager's cancel error: besides closing the dialog, it fetches the
        // request again, giving a new response for the same still-pending transaction.
        again.onError(5);
        await(() -> !second.isShowing() && fragment(activity).getAuthorizedSigningResponse() != shown);
        assertEquals(id, fragment(activity).getAuthorizedSigningResponse().getTransactionID());
        assertEquals("PENDING", transactionStatus(id));
    }

    @Test
    public void declineWithAnExpiredTokenRefreshesItAndTheServerCancels() throws Exception {
        String id = queueRequest("carol", "Pay 10 EUR");
        PendingAuthorizationRequest activity = registered("carol");
        awaitRequestShown(activity);
        String token = expireAccessToken();

        // Declining goes through the options item, and a confirmation alert with the cancel note
        // comes first.
        activity.onOptionsItemSelected(menuItem(activity, R.string.GOSIGN_COMMON_DECLINE));
        assertEquals(activity.getString(R.string.GOSIGN_ARS_LIST_CANCEL_NOTE), alertMessage());
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();

        String cancelled = activity.getString(R.string.GOSIGN_REMOTE_SIGNING_DIALOG_SIGN_CANCEL);
        // Once the cancelled alert shows, the server already reports CANCELLED and the token has
        // changed, so the decline refreshed the expired token.
        await(() -> latestDialogShowing() && cancelled.equals(alertMessage()));
        assertEquals("CANCELLED", transactionStatus(id));
        assertNotEquals(token, GoSignPreferences.getUserAccessToken());
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // OK on the cancelled alert finishes the activity with RESULT_CANCELED.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private static PendingAuthorizationRequestFragment fragment(PendingAuthorizationRequest activity) {
        return activity.getPendingAuthorizationRequestFragment();
    }

    private static void awaitRequestShown(PendingAuthorizationRequest activity) {
        // The request counts as shown once its layout exists and is visible and the WebView has
        // received loadData.
        await(() -> activity.findViewById(R.id.layout_request) != null
                && activity.findViewById(R.id.layout_request).getVisibility() == View.VISIBLE
                && shadowOf((WebView) activity.findViewById(R.id.view_d2d)).getLastLoadData() != null);
    }

    private static String shownText(PendingAuthorizationRequest activity) {
        // The data string last passed to the WebView's loadData, as Robolectric's shadow recorded
        // it.
        return shadowOf((WebView) activity.findViewById(R.id.view_d2d)).getLastLoadData().data;
    }

    private static RequestSigningDialog openSigningDialog(PendingAuthorizationRequest activity) {
        // Clicking authorize opens the signing dialog; the wait lasts until the fragment is
        // resumed, so callers can use its dialog.
        activity.findViewById(R.id.button_authorize).performClick();
        await(() -> activity.getFragmentManager().findFragmentByTag(SIGNING_DIALOG) != null
                && ((RequestSigningDialog) activity.getFragmentManager().findFragmentByTag(SIGNING_DIALOG)).isResumed());
        return (RequestSigningDialog) activity.getFragmentManager().findFragmentByTag(SIGNING_DIALOG);
    }

    private static void authoriseWithFingerprint(PendingAuthorizationRequest activity) {
        // Robolectric's fingerprint shadow is set to report hardware and one enrolled fingerprint
        // before the dialog opens; a successful authentication is then simulated.
        ShadowFingerprintManager fingerprint = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        openSigningDialog(activity);
        fingerprint.authenticationSucceeds();
    }
}
