/*
 * Runs a LoginAuthentication request off the main thread and reports its AuthenticationResponse to
 * an OnSessionListener, with an optional loading dialog. onPostExecute dismisses the dialog, calls
 * the listener, and logs the result. It shows no alerts, unlike CommonAsyncTask.
 */
package com.fenmevex.sdk.asynctasks.authentication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenmevex.sdk.R;
import com.fenmevex.sdk.apis.authentication.LoginAuthentication;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.managers.GoSignManager;
import com.fenmevex.sdk.utils.Logger;
import com.fenmevex.sdk.utils.Utils;

public class AuthenticationTask extends AsyncTask<LoginAuthentication, Void, AuthenticationResponse> {
    private String logMsg = "";
    private LoginAuthentication request;
    private Activity activity;
    protected ProgressDialog dialog;
    private GoSignManager.OnSessionListener onSessionListener;
    protected boolean isDialogWillShow;

    /**
     * This constructor leaves isDialogWillShow false, so no dialog appears unless
     * setDialogWillShow(true) is called before execute.
     */
    public AuthenticationTask(Activity activity) {
        super();
        this.activity = activity;

        // Builds the log prefix from the class's simple name.
        this.logMsg = Utils.classNameToRequestName(this.getClass().getSimpleName());
    }

    public AuthenticationTask(Activity activity, GoSignManager.OnSessionListener onSessionListener) {
        super();
        this.activity = activity;
        this.onSessionListener = onSessionListener;
        // Only the listener constructor turns the loading dialog on by default.
        this.isDialogWillShow = true; // By default dialog will be shown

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
    protected AuthenticationResponse doInBackground(LoginAuthentication... object) {
        // First : store instance and do call
        request = object[0];
        // Only the first argument is used, and an empty call throws
        // ArrayIndexOutOfBoundsException; send must return an AuthenticationResponse or null, or
        // the cast throws on the background thread.
        return (AuthenticationResponse) request.send();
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

        // Only 200 counts as success; 201 goes to onFailure too. A null response is passed to
        // onFailure as is, so the listener must accept null. A task made without a listener
        // only logs the result.
        if (response == null) {
            if (onSessionListener != null)
                onSessionListener.onFailure(response);
            Logger.logDebug(this.activity, logMsg + " Call Failure");
        } else if (response.getStatusCode() != 200) {
            if (onSessionListener != null)
                onSessionListener.onFailure(response);
            Logger.logDebug(this.activity, logMsg + " Call Failure");
        } else {
            if (onSessionListener != null)
                onSessionListener.onSuccess(response);
            Logger.logDebug(this.activity, logMsg + " Call Success");
        }
    }
}
