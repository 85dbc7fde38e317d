package com.talrero.authenticator;

import com.talrero.stubs.server.SigningServerStub;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.nio.file.Paths;

/**
 * The host's part of the start (`mvn -q test-compile exec:java`): starts the signing server
 * stand-in on 127.0.0.1 (port: system property signing.server.port, default 8089), then the app
 * in Robolectric through LaunchHost. Not a test.
 */
public final class AppLauncher {

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("signing.server.port", 8089);
        SigningServerStub server = new SigningServerStub(port,
                Paths.get("stubs/com/talrero/stubs/server/signing-server.json"), System.out);
        server.start();
        System.setProperty(LaunchHost.SERVER_URL_PROPERTY, server.getBaseUrl());
        System.out.println("AppLauncher: signing server stand-in at " + server.getBaseUrl());

        Result result = new JUnitCore().run(LaunchHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        // Robolectric leaves a non-daemon main thread behind: exit explicitly.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
