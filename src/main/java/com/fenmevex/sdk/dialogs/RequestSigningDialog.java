/*
 * Shows a fingerprint prompt that cannot be cancelled by Back and uses it to sign one pending
 * authorisation request with the device key. When the dialog is built, it reads the signing
 * response from its arguments, chooses a signature algorithm and wraps the initialised signature
 * in a CryptoObject for FingerprintUiHelper. On a successful scan, onAuthenticated decodes the
 * request XML, fills in the device ID, signs it and passes it to requestProcessed.
 * requestProcessed appends a Signature element and submits the result with
 * ProcessAuthorizationRequestTask, refreshing the access token first if it has expired. Key or
 * signature failures call removeDataIfDeviceSecurityChanged, which clears the local registration
 * and finishes the host activity.
 */
package com.fenmevex.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.R;
import com.fenmevex.sdk.activities.Common;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.apis.ras.ProcessAuthorizationRequest;
import com.fenmevex.sdk.apis.ras.responses.GetAuthorizedSigningResponse;
import com.fenmevex.sdk.apis.revokepush.UnregisterPush;
import com.fenmevex.sdk.asynctasks.ras.ProcessAuthorizationRequestTask;
import com.fenmevex.sdk.asynctasks.revokepush.UnRegisterPushTask;
import com.fenmevex.sdk.helper.FingerprintUiHelper;
import com.fenmevex.sdk.helper.GoSignIntentHelper;
import com.fenmevex.sdk.managers.GoSignManager;
import com.fenmevex.sdk.managers.RemoteAuthorizationManager;
import com.fenmevex.sdk.managers.SigningManager;
import com.fenmevex.sdk.utils.Alerts;
import com.fenmevex.sdk.utils.Logger;
import com.fenmevex.sdk.utils.Utils;

import java.security.KeyStoreException;
import java.security.SignatureException;

public class RequestSigningDialog extends DialogFragment implements
        FingerprintUiHelper.Callback {

    private FingerprintUiHelper fingerprintUiHelper;
    /**
     * Host activity, cast in onAttach; it receives the tasks' results, stores refreshed tokens and
     * is finished on failure.
     */
    private Common activity;
    /**
     * Read from the arguments in onCreateDialog, not onCreate, so it is null until the dialog has
     * been built.
     */
    private GetAuthorizedSigningResponse authorizedSigningResponse;

    /**
     * Stays null when the signature could not be initialised, and is then passed to startListening
     * as is.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Base64 of the signature bytes; onAuthenticated sets it just before calling requestProcessed,
     * which embeds it in the XML.
     */
    private String signedRequest;

    /**
     * Define a new Dialog and specifies parameters
     *
     * @return Instance of the dialog
     */
    public static RequestSigningDialog newInstance(GetAuthorizedSigningResponse authorizedSigningResponse) {
        RequestSigningDialog f = new RequestSigningDialog();
        Bundle args = new Bundle();
        // The response goes into the argument bundle so a recreated fragment gets the same request
        // back.
        args.putSerializable("signing_response", authorizedSigningResponse);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside taps do nothing, so the dialog ends only through Cancel, an
        // authentication outcome, certain error codes or onPause.
        setCancelable(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Common) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(getString(R.string.GOSIGN_REMOTE_SIGNING_DIALOG_TITLE).toUpperCase());

        View v = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_fingerprint_request_signing_gs, null);
        dialogBuilder.setView(v);

        authorizedSigningResponse = (GetAuthorizedSigningResponse) getArguments().getSerializable("signing_response");

        fingerprintUiHelper = new FingerprintUiHelper(
                getActivity().getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status), this, getContext());
        try {
            // Fallback when the response names no hash algorithm; otherwise a hash of SHA256 with
            // a device key type of ECDSA gives SHA256withECDSA.
            String keyAlgorithm = "SHA256withECDSA";
            if(authorizedSigningResponse.getHashAlgorithm() != null)
                keyAlgorithm = authorizedSigningResponse.getHashAlgorithm()  + "with" + GoSignPreferences.getDeviceSettings().getDeviceKeyType();

            // If initialisation fails, data is wiped only when SigningManager reports changed
            // device security; otherwise the dialog opens with no CryptoObject.
            if(SigningManager.getInstance().initSignature(keyAlgorithm))
                cryptoObject = new FingerprintManager.CryptoObject(SigningManager.getInstance().getSignature());
            else
            if(SigningManager.getInstance().isDeviceSecurityChanged())
                removeDataIfDeviceSecurityChanged();

        }catch (Exception e){
            // Any failure here is only printed and the dialog is still built and shown.
            e.printStackTrace();
        }

        dialogBuilder.setNegativeButton(R.string.GOSIGN_COMMON_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!fingerprintUiHelper.isFingerprintAuthAvailable())
            fingerprintUiHelper.stopListening();

        fingerprintUiHelper.startListening(cryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintUiHelper.stopListening();
        // Leaving the screen dismisses the dialog, so a new one must be opened to sign after
        // returning.
        dismiss();
    }

    @Override
    public void onAuthenticated() {

        try {

            // The request arrives as Base64 XML; the bytes become a String with the platform
            // default charset.
            String msg_required = new String(Base64.decode(
                    authorizedSigningResponse.getRequest(), Base64.NO_WRAP));

            // Both the self-closing and the empty DeviceID forms are filled, for example
            // <DeviceID/> becomes <DeviceID>id</DeviceID>, while an element that already holds a
            // value is left unchanged.
            msg_required = msg_required.replace("<DeviceID/>", "<DeviceID>" + GoSignPreferences.getDeviceSettings().getDeviceID() + "</DeviceID>");
            msg_required = msg_required.replace("<DeviceID></DeviceID>", "<DeviceID>" + GoSignPreferences.getDeviceSettings().getDeviceID() + "</DeviceID>");
            // The signature covers exactly these bytes, the XML before requestProcessed appends
            // the Signature element.
            signedRequest = Base64.encodeToString(SigningManager.getInstance().signData(msg_required.getBytes()), Base64.NO_WRAP);

            requestProcessed(msg_required);

        } catch (KeyStoreException e) {
            e.printStackTrace();
            removeDataIfDeviceSecurityChanged();
        } catch (SignatureException se){
            se.printStackTrace();
            removeDataIfDeviceSecurityChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure only shows the common error alert.
            Alerts.showErrorAlert(getActivity(), getString(R.string.GOSIGN_COMMON_ERROR_MSG));
        }

        // The dialog is dismissed after every outcome.
        dismiss();
    }

    public void requestProcessed(String msg_required) {

        // The closing root tag is removed so the Signature element can be placed inside the root
        // and the tag appended again, for example <AuthorisationData>…</AuthorisationData> becomes
        // <AuthorisationData>…<Signature>…</Signature></AuthorisationData>.
        msg_required = msg_required.replace("</AuthorisationData>", "");

        // DigestMethod carries the response's hash algorithm text unchanged.
        String signature = "<Signature>" +
                "<DigestMethod>" + authorizedSigningResponse.getHashAlgorithm() + "</DigestMethod>" +
                "<SignatureValue>" + signedRequest + "</SignatureValue>" +
                "</Signature>" +
                "</AuthorisationData>";

        msg_required = msg_required.concat(signature);

        Logger.logInfo(getContext(),"After Signing ACF" + msg_required);

        // The full signed XML is Base64 encoded again and sent with the transaction ID.
        final String base64ProcessXML = Base64.encodeToString(msg_required.getBytes(), Base64.NO_WRAP);

        // With an expired token, submission waits for the refresh callback; if the refresh fails,
        // the activity finishes with the error response and nothing is sent.
        if (Utils.isAccessTokenExpired(GoSignPreferences.getUserAccessTokenExpiry())) {

            GoSignManager.getInstance().initialize(getActivity(), Constants.GrantTypes.REFRESH_TOKEN);
            GoSignManager.getInstance().registerCallback(new GoSignManager.OnSessionListener() {
                @Override
                public void onSuccess(Response responseObject) {
                    AuthenticationResponse response = (AuthenticationResponse) responseObject;
                    // The new token is saved before the task is created so the submission uses it.
                    activity.saveAccessToken(response);

                    ProcessAuthorizationRequest processAuthorizationRequest =
                            new ProcessAuthorizationRequest(authorizedSigningResponse.getTransactionID(), base64ProcessXML);

                    ProcessAuthorizationRequestTask processAuthorizationRequestTask =
                            new ProcessAuthorizationRequestTask(activity);
                    processAuthorizationRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, processAuthorizationRequest);
                }

                @Override
                public void onFailure(Response errorResponse) {
                    activity.finish(errorResponse);
                }
            }, activity);

        } else {

            ProcessAuthorizationRequest processAuthorizationRequest =
                    new ProcessAuthorizationRequest(authorizedSigningResponse.getTransactionID(), base64ProcessXML);

            ProcessAuthorizationRequestTask processAuthorizationRequestTask =
                    new ProcessAuthorizationRequestTask(activity);
            // Same submission as after a refresh, made directly because the token is still valid.
            processAuthorizationRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, processAuthorizationRequest);
        }
    }

    @Override
    public void onError(int errorCode) {

        // A cancel refetches the pending request and then dismisses. A lockout only dismisses. Any
        // other code leaves the dialog open.
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                if (getActivity() != null)
                    RemoteAuthorizationManager.getInstance(getActivity())
                            .pullPendingAuthorizationRequest();
                // falls through to dismiss the dialog
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                dismiss();
                break;
        }
    }

    /**
     * Steps run in order: dismiss, mark security changed, deregister the device, clear remember-me
     * and device settings, unregister push if a token is stored, then alert; the alert's button
     * marks the device deregistered and finishes the activity with RESULT_CANCELED.
     */
    public void removeDataIfDeviceSecurityChanged(){
        dismiss();

        try {
            // Failures setting the flag are swallowed so the rest of the wipe still runs.
            SigningManager.getInstance().setDeviceSecurityChanged(true);
        }catch (Exception e){
            e.printStackTrace();
        }
        GoSignManager.getInstance().deRegisterDevice(activity);

        GoSignPreferences.saveRememberMe(false);
        // Clearing device settings also removes the device ID and key type that signing reads.
        GoSignPreferences.saveDeviceSettings(null);
        // DEFAULT_FCM_VALUE is returned when no token is stored; in that case no unregister call
        // is made.
        String tokenValue = GoSignPreferences.getSavedString(Constants.KEY_FCM_TOKEN, Constants.DEFAULT_FCM_VALUE);

        if (tokenValue != null && !tokenValue.equals(Constants.DEFAULT_FCM_VALUE)) {
            UnRegisterPushTask task = new UnRegisterPushTask(activity);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UnregisterPush(tokenValue));
        }

        Alerts.showErrorAlert(activity, activity.getString(R.string.GOSIGN_REMOTE_SIGNING_DIALOG_SECURITY_CHANGED), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoSignIntentHelper.getInstance().putData(Constants.IntentKeys.DEVICE_DEREGISTERED, true);
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });

        fingerprintUiHelper.stopListening();
    }
}
