package com.fenmevex.sdk.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.R;
import com.fenmevex.sdk.activities.Common;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.apis.ras.CreateCertificate;
import com.fenmevex.sdk.apis.ras.GetDeviceSettings;
import com.fenmevex.sdk.apis.ras.GetSigningRequest;
import com.fenmevex.sdk.apis.ras.responses.CreateCertificateResponse;
import com.fenmevex.sdk.apis.ras.responses.GetDeviceSettingsResponse;
import com.fenmevex.sdk.asynctasks.ras.CreateCertificateTask;
import com.fenmevex.sdk.asynctasks.ras.GetDeviceSettingsTask;
import com.fenmevex.sdk.asynctasks.ras.GetSigningRequestTask;
import com.fenmevex.sdk.fragments.PendingAuthorizationRequestFragment;
import com.fenmevex.sdk.utils.Alerts;
import com.fenmevex.sdk.utils.Utils;

import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.security.KeyPair;

import javax.security.auth.x500.X500Principal;

/**
 * Singleton that runs the remote authorisation flow of the SDK's screen: the device's
 * registration, then fetching and authorising the pending request.
 */
public class RemoteAuthorizationManager {

    private static RemoteAuthorizationManager instance;

    private Activity activity;

    /** The settings the server gave for this device, kept while it registers. */
    private GetDeviceSettingsResponse deviceSettings;

    /**
     * Returns the instance, now working for the given activity.
     *
     * @param activity the SDK's screen (a PendingAuthorizationRequest)
     * @return the manager
     */
    public static synchronized RemoteAuthorizationManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new RemoteAuthorizationManager();
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * Starts the flow: a registered device fetches its pending request, any other asks the server
     * for the device settings to register with.
     */
    public void initRemoteAuthorization() {
        if (GoSignPreferences.isDeviceAlreadyRegistered()) {
            pullPendingAuthorizationRequest();
        } else {
            new GetDeviceSettingsTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GetDeviceSettings());
        }
    }

    /**
     * Keeps the device settings and asks the user to consent to the registration.
     *
     * @param settings the server's device settings
     */
    public void initDeviceRegistration(GetDeviceSettingsResponse settings) {
        deviceSettings = settings;
        getFragment().showDeviceRegistrationConsentDialog();
    }

    /**
     * Registers the device: makes a key pair of the settings' type and size under the user id,
     * and sends a PKCS#10 request signed with it to the server.
     */
    public void registerDevice() {
        try {
            String keyType = deviceSettings.getDeviceKeyType();
            KeyPair keyPair = KeypairManager.getInstance().generateHardwareKeyPair(deviceSettings.getDeviceKeySize(), keyType);
            String algorithm = "ECDSA".equalsIgnoreCase(keyType)
                    ? SigningManager.DEFAULT_SIGNATURE_ALGORITHM_EC : SigningManager.DEFAULT_SIGNATURE_ALGORITHM_RSA;
            SigningManager.getInstance().initSignature(algorithm);

            byte[] csr = new JcaPKCS10CertificationRequestBuilder(
                    new X500Principal("CN=" + GoSignPreferences.getUserID()), keyPair.getPublic())
                    .build(new SigningManager.DataSigner(keyPair.getPrivate(), algorithm, SigningManager.getInstance().getSignature()))
                    .getEncoded();

            new CreateCertificateTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new CreateCertificate(Build.MODEL, Base64.encodeToString(csr, Base64.NO_WRAP)));
        } catch (Exception e) {
            e.printStackTrace();
            errorCreateCertificate(null);
        }
    }

    /**
     * Saves the registered device's id, tells the app's listener, and fetches the pending request.
     *
     * @param response the server's answer to the registration
     */
    public void updateCreatedCertificate(CreateCertificateResponse response) {
        deviceSettings.setDeviceID(response.getDeviceID());
        GoSignPreferences.saveDeviceSettings(deviceSettings);

        GoSignManager.DeviceRegistrationListener listener = GoSignManager.getInstance().getDeviceRegistrationListener();
        if (listener != null) {
            listener.deviceRegistrationSucceeded(activity);
        }
        pullPendingAuthorizationRequest();
    }

    /**
     * Tells the app's listener that the registration failed and shows the error.
     *
     * @param response the server's answer, or null when the request could not be made
     */
    public void errorCreateCertificate(final Response response) {
        GoSignManager.DeviceRegistrationListener listener = GoSignManager.getInstance().getDeviceRegistrationListener();
        if (listener != null) {
            listener.deviceRegistrationFailed(activity, response);
        }
        String message = response != null && response.getErrorDescription() != null
                ? response.getErrorDescription() : activity.getString(R.string.GOSIGN_COMMON_ERROR_MSG);
        Alerts.showErrorAlert(activity, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Common) activity).finish(response);
            }
        });
    }

    /**
     * Fetches the device's pending request, refreshing an expired access token first.
     */
    public void pullPendingAuthorizationRequest() {
        if (Utils.isAccessTokenExpired(GoSignPreferences.getUserAccessTokenExpiry())) {
            GoSignManager.getInstance().initialize(activity, Constants.GrantTypes.REFRESH_TOKEN);
            GoSignManager.getInstance().registerCallback(new GoSignManager.OnSessionListener() {
                @Override
                public void onSuccess(Response response) {
                    ((Common) activity).saveAccessToken((AuthenticationResponse) response);
                    new GetSigningRequestTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GetSigningRequest());
                }

                @Override
                public void onFailure(Response response) {
                    ((Common) activity).finish(response);
                }
            }, activity);
        } else {
            new GetSigningRequestTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GetSigningRequest());
        }
    }

    /**
     * Opens the signing dialog for the shown request.
     */
    public void authenticateOnAuthorization() {
        getFragment().openSigningDialog();
    }

    private PendingAuthorizationRequestFragment getFragment() {
        return ((PendingAuthorizationRequest) activity).getPendingAuthorizationRequestFragment();
    }
}
