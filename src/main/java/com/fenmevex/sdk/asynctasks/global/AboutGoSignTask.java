/*
 * Sends an about request off the main thread and, on success, saves the about response to the
 * preferences. When the caller is the pending authorization screen, it also picks that screen's
 * next step: a registered devices lookup on newer servers, or the remote authorization flow
 * directly on older ones. Any other caller only gets the saved data.
 */
package com.fenmevex.sdk.asynctasks.global;

import android.app.Activity;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.global.AboutGoSign;
import com.fenmevex.sdk.apis.ras.global.responses.AboutResponse;
import com.fenmevex.sdk.asynctasks.CommonAsyncTask;
import com.fenmevex.sdk.utils.Utils;

/**
 * AsyncTask for about gosign.
 * <pre>
 * new AboutGoSignTask(activity).execute(request);
 * </pre>
 */
public class AboutGoSignTask extends CommonAsyncTask<AboutGoSign, Void, Response> {

    /**
     * Kept here so onPostExecute can test whether the caller is the pending authorization screen
     * and call into it.
     */
    private Activity activity;
    private AboutGoSign aboutGoSignRequest;

    public AboutGoSignTask(Activity activity) {
        super(activity);
        this.activity = activity;

        setLogMsg("About GoSign Task");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Response doInBackground(AboutGoSign... params) {
        // Only the first request passed to execute is sent; any others are ignored.
        aboutGoSignRequest = params[0];
        return aboutGoSignRequest.send();
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        if (isProcessWillContinue) {
            // Runs only on the success path, and the cast requires the request's send to return an
            // AboutResponse.
            GoSignPreferences.saveAbout((AboutResponse) response);

            // Any other kind of activity gets no follow-up step after the save.
            if (activity instanceof PendingAuthorizationRequest) {

                // Servers from ADSS version 65 on support the registered devices lookup
                if (Utils.getServerVersionADSS() >= Constants.ServerVersions.SERVER_VERSION_65) {
                    ((PendingAuthorizationRequest) activity).getRegisteredDevices();
                } else {
                    ((PendingAuthorizationRequest) activity).proceedRASFlow();
                }
            }
        }
    }
}
