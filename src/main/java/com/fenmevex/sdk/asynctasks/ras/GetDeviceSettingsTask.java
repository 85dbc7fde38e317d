/*
 * Fetches device settings in the background and, on success, hands the typed response to the
 * remote authorization manager to start device registration. Failures get no handling here beyond
 * whatever the shared base class does. The response dialog keeps the base class default, since
 * this constructor does not change it.
 */
package com.fenmevex.sdk.asynctasks.ras;

import android.app.Activity;

import com.fenmevex.sdk.apis.ras.GetDeviceSettings;
import com.fenmevex.sdk.apis.ras.responses.GetDeviceSettingsResponse;
import com.fenmevex.sdk.asynctasks.CommonAsyncTask;
import com.fenmevex.sdk.managers.RemoteAuthorizationManager;
import com.fenmevex.sdk.utils.Utils;

/**
 * AsyncTask for get device settings.
 * <pre>
 * new GetDeviceSettingsTask(activity).execute(request);
 * </pre>
 */
public class GetDeviceSettingsTask extends CommonAsyncTask<GetDeviceSettings, Void, GetDeviceSettingsResponse> {

    private GetDeviceSettings request;

    public GetDeviceSettingsTask(Activity activity) {
        super(activity);
        setLogMsg(Utils.classNameToRequestName(getClass().getSimpleName()));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected GetDeviceSettingsResponse doInBackground(GetDeviceSettings... params) {
        request = params[0];
        // The cast requires the request's send to return a GetDeviceSettingsResponse.
        return (GetDeviceSettingsResponse) request.send();
    }

    @Override
    protected void onPostExecute(GetDeviceSettingsResponse response) {
        super.onPostExecute(response);
        if (isProcessWillContinue) {
            RemoteAuthorizationManager.getInstance(activity).initDeviceRegistration(response);
        }
    }
}
