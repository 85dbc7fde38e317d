/*
 * Sends a cancel request for an authorised signing request in the background and reports the
 * outcome back to the pending authorization screen. Success calls its cancel post-execution hook.
 * Failure shows an error alert, and dismissing it calls the error hook, so the screen only moves
 * on after the user acknowledges the error. The activity must implement
 * PendingAuthorizationRequest, since every callback casts it.
 */
package com.fenmevex.sdk.asynctasks.ras;

import android.app.Activity;
import android.content.DialogInterface;

import com.fenmevex.sdk.R;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.CancelAuthorisedSigningRequest;
import com.fenmevex.sdk.asynctasks.CommonAsyncTask;
import com.fenmevex.sdk.utils.Alerts;
import com.fenmevex.sdk.utils.Utils;

/**
 * AsyncTask for cancel authorized sign request.
 * <pre>
 * new CancelAuthorisedSigningRequestTask (activity).execute(request);
 * </pre>
 */
public class CancelAuthorisedSigningRequestTask extends CommonAsyncTask<CancelAuthorisedSigningRequest, Void, Response> {

    private CancelAuthorisedSigningRequest request;

    public CancelAuthorisedSigningRequestTask(Activity activity) {
        super(activity);
        // The base class's response dialog is turned off because this task reports failures
        // through its own alerts below.
        setResponseDialogWillShow(false);
        setLogMsg(Utils.classNameToRequestName(getClass().getSimpleName()));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(CancelAuthorisedSigningRequest... params) {
        request = params[0];
        return request.send();
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        // The activity used here is the one held by the base class, since this class declares none
        // of its own.
        if (isProcessWillContinue) {
            ((PendingAuthorizationRequest) activity).cancelRequestPostExecution();
        } else {
            // A non-empty server error description is shown as is; a null response or an empty or
            // null description falls back to the generic error message.
            if (response != null && response.getErrorDescription() != null && !response.getErrorDescription().isEmpty()) {

                // The alert is skipped when the activity is null, finishing or destroyed, and in
                // that case the error hook is never called.
                if (activity != null  && !activity.isFinishing() && !activity.isDestroyed()) {
                    Alerts.showErrorAlert(activity, response.getErrorDescription(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((PendingAuthorizationRequest) activity).errorCancelRequestPostExecution();
                        }
                    });
                }
            } else {
                if (activity != null  && !activity.isFinishing() && !activity.isDestroyed()) {
                    Alerts.showErrorAlert(activity, activity.getString(R.string.GOSIGN_COMMON_ERROR_MSG), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((PendingAuthorizationRequest) activity).errorCancelRequestPostExecution();
                        }
                    });
                }
            }
        }
    }
}
