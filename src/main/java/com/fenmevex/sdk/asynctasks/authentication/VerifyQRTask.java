/*
 * Runs a VerifyQRCodeRequest in the background and reports the AuthenticationResponse to the
 * listener. Only status 200 counts as success; a null response or any other code, 201 included,
 * goes to onFailure. It shows no alerts. The loading dialog is off unless setDialogWillShow(true)
 * is called before execute, because the constructor never sets the flag.
 */
package com.fenmevex.sdk.asynctasks.authentication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenmevex.sdk.R;
import com.fenmevex.sdk.apis.authentication.VerifyQRCodeRequest;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.managers.GoSignManager;
import com.fenmevex.sdk.utils.Logger;
import com.fenmevex.sdk.utils.Utils;

public class VerifyQRTask extends AsyncTask<VerifyQRCodeRequest, Void, AuthenticationResponse> {
    private String logMsg = "";
    private VerifyQRCodeRequest verifyQRCodeRequest;
    private Activity activity;
    protected ProgressDialog dialog;
    private GoSignManager.OnSessionListener onSessionListener;
    /**
     * Defaults to false, since no constructor assigns it.
     */
    protected boolean isDialogWillShow;

    public VerifyQRTask(Activity activity, GoSignManager.OnSessionListener onSessionListener) {
        super();
        this.activity = activity;
        this.onSessionListener = onSessionListener;

        this.logMsg = Utils.classNameToRequestName(this.getClass().getSimpleName());
    }

    public void setDialogWillShow(boolean isDialogWillShow) {
        this.isDialogWillShow = isDialogWillShow;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logger.logDebug(activity, logMsg + " Call Started");

        if (this.activity != null && isDialogWillShow) {
            this.dialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.GOSIGN_COMMON_LOADER_LABEL_LOAD));
        }
    }

    @Override
    protected AuthenticationResponse doInBackground(VerifyQRCodeRequest... object) {
        // First : store instance and do call
        verifyQRCodeRequest = object[0];
        // Only the first argument is used; send must return an AuthenticationResponse or null, or
        // the cast throws on the background thread.
        return (AuthenticationResponse) verifyQRCodeRequest.send();
    }

    @Override
    protected void onPostExecute(AuthenticationResponse response) {
        super.onPostExecute(response);
        // Dismissal is skipped for a finishing or destroyed activity, whose window may already be
        // gone.
        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        // onSessionListener is used without a null check, so the constructor needs a non-null
        // listener; a null response is passed to onFailure as it is.
        if (response == null) {
            onSessionListener.onFailure(response);
            Logger.logDebug(this.activity, logMsg + " Call Failure");
        } else if (response.getStatusCode() != 200) {
            onSessionListener.onFailure(response);
            Logger.logDebug(this.activity, logMsg + " Call Failure");
        } else {
            onSessionListener.onSuccess(response);
            Logger.logDebug(this.activity, logMsg + " Call Success");
        }
    }
}
