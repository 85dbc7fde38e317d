/*
 * Runs a GenerateLoginAuthentication request and, once CommonAsyncTask has sorted the result,
 * sends it to the next login step by its concrete type. An OTP dialog opens for OtpResponse or
 * OTPAuthResponse. A QR scan starts for QRAuthResponse, and NoneAuthResponse credentials are
 * saved, but only on a PendingAuthorizationRequest activity. When the request fails and the base
 * alerts are turned off, it shows its own alert that finishes the activity. super.onPostExecute
 * must run first, because it sets isProcessWillContinue.
 */
package com.fenmevex.sdk.asynctasks.authentication;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

import com.fenmevex.sdk.R;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.GenerateLoginAuthentication;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.apis.authentication.responses.NoneAuthResponse;
import com.fenmevex.sdk.apis.authentication.responses.OTPAuthResponse;
import com.fenmevex.sdk.apis.authentication.responses.OtpResponse;
import com.fenmevex.sdk.apis.authentication.responses.QRAuthResponse;
import com.fenmevex.sdk.asynctasks.CommonAsyncTask;
import com.fenmevex.sdk.dialogs.OtpVerifyDialog;
import com.fenmevex.sdk.utils.Alerts;
import com.fenmevex.sdk.utils.Utils;

public class GenerateLoginAuthenticationTask extends CommonAsyncTask<GenerateLoginAuthentication, Void, Response> {
    private GenerateLoginAuthentication generateLoginAuthentication;

    public GenerateLoginAuthenticationTask(Activity activity) {
        super(activity);
        setLogMsg(Utils.classNameToRequestName(this.getClass().getSimpleName()));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(GenerateLoginAuthentication... object) {
        // First : store instance and do call
        generateLoginAuthentication = object[0];
        // The runtime subtype of what send returns decides the branch taken in onPostExecute.
        return generateLoginAuthentication.send();
    }

    @SuppressWarnings("null")
    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        // A continuable response of none of the four types, for example a plain Response after a
        // timeout, is dropped with no action.
        if (isProcessWillContinue) {
            if (response instanceof OtpResponse) {
                showOTPLoginAuthenticationDialog(response);

            } else if (response instanceof QRAuthResponse) {
                // The QR and None branches act only when the activity is a
                // PendingAuthorizationRequest; otherwise nothing happens.
                if (activity instanceof PendingAuthorizationRequest)
                    ((PendingAuthorizationRequest) activity).scanQRCode();
            } else if (response instanceof OTPAuthResponse) {
                showOTPLoginAuthenticationDialog(response);

            } else if (response instanceof NoneAuthResponse) {
                authenticateWithNone(response);
                // The keyboard is hidden after the credentials are handed to the activity.
                Utils.hideKeyBoard(activity);
            }
        } else if (!isResponseDialogWillShow && !activity.isFinishing()) {
            // show error message if exists; the base class has already alerted when
            // isResponseDialogWillShow is set, and has finished the activity on 401
            if (response != null && response.getErrorDescription() != null) {
                // Tapping finishes the activity without setting RESULT_CANCELED, unlike the alerts
                // in the base class.
                Alerts.showErrorAlert(activity, response.getErrorDescription(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finish();
                    }
                });
            } else {
                Alerts.showErrorAlert(activity, activity.getString(R.string.GOSIGN_COMMON_ERROR_MSG), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finish();
                    }
                });
            }
        }
    }

    /**
     * This method shows OTP Login Authentication
     *
     * @param response
     */
    private void showOTPLoginAuthenticationDialog(Response response) {
        // Any earlier OtpVerifyDialog, found by its canonical class name tag, is removed in the
        // same transaction, so repeated responses leave a single dialog; addToBackStack lets Back
        // undo the transaction.
        FragmentTransaction tra = activity.getFragmentManager().beginTransaction();
        OtpVerifyDialog dialog = OtpVerifyDialog.newInstance(response);

        Fragment prev = activity.getFragmentManager().findFragmentByTag(dialog.getClass().getCanonicalName());
        if (prev != null) {
            tra.remove(prev);
        }
        tra.addToBackStack(null);

        // Create and show the dialog.
        if (!dialog.isAdded()) {
            dialog.show(tra, dialog.getClass().getCanonicalName());
        }
    }

    /**
     * This method handles 'None' authentication.
     * It logins the user with returned credentials.
     *
     * @param response
     */
    private void authenticateWithNone(Response response) {
        // The cast holds because the only caller checks instanceof NoneAuthResponse first.
        AuthenticationResponse authenticationResponse = ((NoneAuthResponse) response).getTokenInfo();

        if (activity instanceof PendingAuthorizationRequest)
            ((PendingAuthorizationRequest) activity).saveCredentialsAndContinue(authenticationResponse);

    }

}
