/*
 * Sends a process authorization request in the background and routes the result back to the
 * pending authorization screen. On the success path, a status code equal to the request timeout
 * constant is reported as the request not being found, and dismissing that alert calls the error
 * hook. Other successes call authorizeRequestPostExecution. Failures show the server's error
 * description, or a generic message, and dismissing that alert also calls the error hook. The
 * activity must implement PendingAuthorizationRequest.
 */
package com.fenmevex.sdk.asynctasks.ras;

import android.app.Activity;
import android.content.DialogInterface;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.R;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.ProcessAuthorizationRequest;
import com.fenmevex.sdk.asynctasks.CommonAsyncTask;
import com.fenmevex.sdk.utils.Alerts;
import com.fenmevex.sdk.utils.Utils;

public class ProcessAuthorizationRequestTask extends CommonAsyncTask<ProcessAuthorizationRequest, Void, Response> {

    private ProcessAuthorizationRequest request;

    public ProcessAuthorizationRequestTask(Activity activity) {
        super(activity);

        // The base class's response dialog is turned off because every outcome below ends in this
        // task's own alert or callback.
        setResponseDialogWillShow(false);
        setLogMsg(Utils.classNameToRequestName(getClass().getSimpleName()));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(ProcessAuthorizationRequest... params) {
        request = params[0];
        return request.send();
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        if (isProcessWillContinue) {
            // A timeout status on the success path gets the not found message rather than the
            // generic error. Any other status calls the success hook, which is skipped when the
            // activity is null, destroyed or finishing.
            if (response.getStatusCode() == Constants.STATUS_CODE_REQUEST_TIMEOUT) {
                Alerts.showErrorAlert(activity, activity.getString(R.string.GOSIGN_ARS_LIST_ALERT_REQUEST_NOT_FOUND), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PendingAuthorizationRequest)activity).errorAuthorisePostExecution();
                    }
                });
            } else if(activity != null && !activity.isDestroyed() && !activity.isFinishing()){
                ((PendingAuthorizationRequest)activity).authorizeRequestPostExecution();
            }
        } else {
            // A non-empty server error description is shown verbatim; a null response or an empty
            // description falls back to the generic error message.
            if (response != null && response.getErrorDescription() != null && !response.getErrorDescription().isEmpty()) {
                // The alert, and with it the error hook, is skipped when the activity is null,
                // finishing or destroyed.
                if (activity != null  && !activity.isFinishing() && !activity.isDestroyed()) {
                    Alerts.showErrorAlert(activity, response.getErrorDescription(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((PendingAuthorizationRequest) activity).errorAuthorisePostExecution();
                        }
                    });
                }
            } else {
                if (activity != null  && !activity.isFinishing() && !activity.isDestroyed()) {
                    Alerts.showErrorAlert(activity, activity.getString(R.string.GOSIGN_COMMON_ERROR_MSG), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((PendingAuthorizationRequest) activity).errorAuthorisePostExecution();
                        }
                    });
                }
            }
        }
    }
}
