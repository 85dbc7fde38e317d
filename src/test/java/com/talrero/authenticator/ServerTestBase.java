package com.talrero.authenticator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrero.stubs.keystore.AndroidKeyStoreStub;
import com.talrero.stubs.server.SigningServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh signing server stand-in in-process, with the keystore stand-in
 * installed, and drives the app as a user would: through its screens, idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected SigningServerStub server;
    protected final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();

    @Before
    public void startServer() {
        AndroidKeyStoreStub.install();
        server = new SigningServerStub(0, Paths.get("stubs/com/talrero/stubs/server/signing-server.json"),
                new PrintStream(serverOutput, true));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper, letting background tasks run, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("the condition was not reached");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** MainActivity with the form filled in for a user of the data file and Sign in clicked. */
    protected MainActivity signInThroughForm(String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.edit_user_id)).setText(user);
        ((EditText) main.findViewById(R.id.edit_password)).setText(password);
        ((EditText) main.findViewById(R.id.edit_client_id)).setText("authenticator-app");
        ((EditText) main.findViewById(R.id.edit_client_secret)).setText("app-secret");
        ((EditText) main.findViewById(R.id.edit_url)).setText(server.getBaseUrl());
        main.findViewById(R.id.button_sign_in).performClick();
        return main;
    }

    /** The SDK's screen, started as the form's sign-in starts it. */
    protected PendingAuthorizationRequest openSdkScreen(String user) {
        MainActivity main = signInThroughForm(user, user + "-pass");
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PendingAuthorizationRequest.class, intent).setup().get();
    }

    /** A NO_AUTHENTICATION user signed in up to the pending request screen. */
    protected PendingAuthorizationRequest signedIn(String user) {
        PendingAuthorizationRequest activity = openSdkScreen(user);
        await(() -> activity.getPendingAuthorizationRequestFragment() != null);
        return activity;
    }

    /** A NO_AUTHENTICATION user signed in with the device registered (consent accepted). */
    protected PendingAuthorizationRequest registered(String user) {
        PendingAuthorizationRequest activity = signedIn(user);
        await(() -> latestDialogShowing() && latestAlert().getButton(Dialog.BUTTON_POSITIVE) != null);
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(GoSignPreferences::isDeviceAlreadyRegistered);
        return activity;
    }

    protected static AlertDialog latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    protected static boolean latestDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    protected static String alertMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** The SDK's preferences file. */
    protected static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
    }

    /** Stores an expiry in the past for the user and returns the access token held until then. */
    protected static String expireAccessToken() {
        String token = GoSignPreferences.getUserAccessToken();
        preferences().edit().putLong("expiry" + GoSignPreferences.getUserID(), 0).commit();
        return token;
    }

    /** An item of the screen's options menu, as the menu is made now. */
    protected static MenuItem menuItem(Activity activity, int title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findMenuItem(activity.getString(title));
    }

    protected static KeyStore androidKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /** The relying party's call: queues a request for the user and returns its transaction id. */
    protected String queueRequest(String user, String displayText) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", user);
        body.addProperty("display_text", displayText);
        return call("POST", "/v1/authorization", body.toString()).get("transaction_id").getAsString();
    }

    /** The relying party's call: the status of a transaction. */
    protected String transactionStatus(String transactionId) throws Exception {
        return call("GET", "/v1/authorization/" + transactionId, null).get("status").getAsString();
    }

    private JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
