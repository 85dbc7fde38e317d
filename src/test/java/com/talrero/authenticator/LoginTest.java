package com.talrero.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;

import org.junit.Test;

/** Signing in: the form, and the SDK's login for each authentication profile. */
public class LoginTest extends ServerTestBase {

    @Test
    public void noAuthenticationProfileSignsInAndRegisters() {
        PendingAuthorizationRequest activity = registered("dave");
        assertTrue(GoSignPreferences.isRemember());
        assertEquals(1, server.deviceIds("dave").size());
    }
}
