/*
 * Fetches the pending signing request in the background and hands it to the pending authorization
 * screen. The refresh button is shown again after every call, successful or not. Only a successful
 * call passes the typed response on through getAuthorizationRequestPostExecution. The activity
 * must implement PendingAuthorizationRequest, since both calls cast it.
 */
package com.fenmevex.sdk.asynctasks.ras;

import android.app.Activity;

import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.ras.GetSigningRequest;
import com.fenmevex.sdk.apis.ras.responses.GetAuthorizedSigningResponse;
import com.fenmevex.sdk.asynctasks.CommonAsyncTask;
import com.fenmevex.sdk.utils.Utils;

/**
 * AsyncTask for get sign request to sign.
 * <pre>
 * new GetSigningRequestTask(activity).execute(request);
 * </pre>
 */
public class GetSigningRequestTask extends CommonAsyncTask<GetSigningRequest, Void, GetAuthorizedSigningResponse> {

    private GetSigningRequest request;

    public GetSigningRequestTask(Activity activity) {
        super(activity);
        setLogMsg(Utils.classNameToRequestName(getClass().getSimpleName()));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected GetAuthorizedSigningResponse doInBackground(GetSigningRequest... params) {
        request = params[0];
        // The cast requires the request's send to return a GetAuthorizedSigningResponse.
        return (GetAuthorizedSigningResponse) request.send();
    }

    @Override
    protected void onPostExecute(GetAuthorizedSigningResponse response) {
        // After the base call, the refresh button is restored on every outcome, before the success
        // check, so a failed fetch still leaves the user a way to retry.
        super.onPostExecute(response);
        ((PendingAuthorizationRequest)activity).getPendingAuthorizationRequestFragment().showRefreshButton();
        if (isProcessWillContinue) {
            ((PendingAuthorizationRequest)activity).getAuthorizationRequestPostExecution(response);
        }
    }
}
