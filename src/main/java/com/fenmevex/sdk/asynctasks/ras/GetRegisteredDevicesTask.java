/*
 * Fetches the user's registered devices in the background and passes the raw response to the
 * caller's session listener. It calls onSuccess or onFailure according to the base class's
 * continue flag. The base class's response dialog is turned off, so the listener handles all user
 * feedback for both outcomes.
 */
package com.fenmevex.sdk.asynctasks.ras;

import android.app.Activity;

import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.GetRegisteredDevices;
import com.fenmevex.sdk.asynctasks.CommonAsyncTask;
import com.fenmevex.sdk.managers.GoSignManager;
import com.fenmevex.sdk.utils.Utils;

/**
 * AsyncTask for get registered devices for user.
 * <pre>
 * new GetRegisteredDevicesTask(activity, listener).execute(request);
 * </pre>
 */
public class GetRegisteredDevicesTask extends CommonAsyncTask<GetRegisteredDevices, Void, Response> {

    private GetRegisteredDevices getRegisteredDevicesRequest;
    /**
     * Must not be null: onPostExecute calls it on every outcome without a check.
     */
    private GoSignManager.OnSessionListener listener;

    public GetRegisteredDevicesTask(Activity activity, GoSignManager.OnSessionListener listener) {
        super(activity);
        this.listener = listener;
        setResponseDialogWillShow(false);
        setLogMsg(Utils.classNameToRequestName(getClass().getSimpleName()));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(GetRegisteredDevices... params) {
        getRegisteredDevicesRequest = params[0];
        // Only the first request passed to execute is sent.
        return getRegisteredDevicesRequest.send();
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if (isProcessWillContinue) {
            listener.onSuccess(response);
        } else {
            listener.onFailure(response);
        }
    }
}
