/*
 * Checks what works without a server. That covers App being the application, planting Timber's
 * debug tree and handing its context to the SDK, and MainActivity showing the sign-in form. It
 * also covers the SDK settings: encrypted preferences, level colours, the language tag and the
 * request title. The keystore provider is installed before each test so that code asking for
 * AndroidKeyStore finds one. Tests that set GoSignManager singleton values put them back to null
 * afterwards.
 */
package com.talrero.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.GoSignSDK;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.managers.GoSignManager;
import com.google.gson.Gson;
import com.talrero.stubs.keystore.AndroidKeyStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import timber.log.Timber;

/** The start, and the jobs that need no server: preferences, colours, language, title. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Robolectric has no AndroidKeyStore provider of its own.
        AndroidKeyStoreStub.install();
    }

    @Test
    public void appPlantsItsTreeSetsTheSdkContextAndShowsTheForm() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertTrue(Timber.forest().stream().anyMatch(tree -> tree instanceof Timber.DebugTree));
        // No test code sets the SDK context, so App must have set it when it was created.
        assertEquals(RuntimeEnvironment.getApplication(), GoSignSDK.getContext());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.edit_user_id, R.id.edit_password, R.id.edit_client_id, R.id.edit_client_secret, R.id.edit_url}) {
            assertTrue(activity.findViewById(id) instanceof EditText);
        }
        assertEquals("Sign in", ((Button) activity.findViewById(R.id.button_sign_in)).getText().toString());
    }

    @Test
    public void secretsAndTokensAreStoredEncryptedAndReadBack() {
        GoSignPreferences.saveUserID("alice");
        GoSignPreferences.saveClientSecret("s3cret");
        AuthenticationResponse tokens = new Gson().fromJson(
                "{\"access_token\":\"acc-1\",\"refresh_token\":\"ref-1\",\"expires_in\":\"100\"}", AuthenticationResponse.class);
        long before = System.currentTimeMillis();
        GoSignPreferences.saveTokenData(tokens);

        String stored = ServerTestBase.preferences().getString("client_secret", null);
        // The raw stored values differ from the plain secret and token, which shows they are
        // stored encrypted. The access token's key is access_token plus the user ID.
        assertNotEquals("s3cret", stored);
        assertNotEquals("acc-1", ServerTestBase.preferences().getString("access_tokenalice", null));
        assertEquals("s3cret", GoSignPreferences.getClientSecret());
        assertEquals("acc-1", GoSignPreferences.getUserAccessToken());
        assertEquals("ref-1", GoSignPreferences.getRefreshToken());
        // Saved at 80% of the lifetime.
        long expiry = GoSignPreferences.getUserAccessTokenExpiry();
        // An expires_in of 100 seconds at 80% gives 80,000 ms after the save, so the expiry lies
        // between before+80,000 and now+80,000.
        assertTrue(expiry >= before + 80_000 && expiry <= System.currentTimeMillis() + 80_000);

        // A value stored before encryption was used comes back as it was.
        ServerTestBase.preferences().edit().putString("client_secret", "plain-secret").commit();
        assertEquals("plain-secret", GoSignPreferences.getClientSecret());
    }

    @Test
    public void levelColoursTakeAValidHexElseTheResourceColour() {
        GoSignManager.getInstance().setLevelOneColor("#FF102030");
        // The string #FF102030 parses to the int 0xFF102030, and text that is not a colour falls
        // back to gs_level_one.
        assertEquals(0xFF102030, GoSignManager.getLevelOneColor());
        GoSignManager.getInstance().setLevelOneColor("not-a-colour");
        assertEquals(ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_one), GoSignManager.getLevelOneColor());
        // Clears the colour so that later tests see the default.
        GoSignManager.getInstance().setLevelOneColor(null);
    }

    @Test
    public void languageFollowsTheDefaultLocale() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            // Germany gives the tag de-DE, and an unknown language such as xx gives null.
            assertEquals("de-DE", GoSignManager.getInstance().getLanguage());
            Locale.setDefault(new Locale("xx"));
            assertNull(GoSignManager.getInstance().getLanguage());
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void authorisationTitleIsTheSetOneElseTheDefault() {
        GoSignManager.getInstance().setAuthorisationRequestTitle("Sign the contract");
        assertEquals("Sign the contract", GoSignManager.getInstance().getAuthorisationRequestTitle());
        // Null clears the title, so the getter returns the default text.
        GoSignManager.getInstance().setAuthorisationRequestTitle(null);
        assertEquals("Pending authorisation request", GoSignManager.getInstance().getAuthorisationRequestTitle());
    }
}
