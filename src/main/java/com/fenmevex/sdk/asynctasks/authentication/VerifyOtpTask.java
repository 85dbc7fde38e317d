/*
 * Runs a VerifyOTP request and forwards the result to the listener's onSuccess or onFailure,
 * following CommonAsyncTask's status sorting. It uses the two-argument onPostExecute, so failures
 * show an alert without closing the activity and 401 gets no special handling.
 */
package com.fenmevex.sdk.asynctasks.authentication;

import android.app.Activity;

import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.VerifyOTP;
import com.fenmevex.sdk.asynctasks.CommonAsyncTask;
import com.fenmevex.sdk.managers.GoSignManager;
import com.fenmevex.sdk.utils.Utils;

public class VerifyOtpTask extends CommonAsyncTask<VerifyOTP, Void, Response> {
    private VerifyOTP verifyOTP;
    private GoSignManager.OnSessionListener listener;

    public VerifyOtpTask(Activity activity, GoSignManager.OnSessionListener listener) {
        super(activity);
        this.listener = listener;
        setLogMsg(Utils.classNameToRequestName(this.getClass().getSimpleName()));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(VerifyOTP... object) {
        // First : store instance and do call
        verifyOTP = object[0];
        return verifyOTP.send();
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response, true);

        if (isProcessWillContinue) {
            // The listener is called without a null check, so the constructor needs a non-null
            // one; a timeout reaches onSuccess too.
            listener.onSuccess(response);
        } else {
            listener.onFailure(response);
        }
    }
}
