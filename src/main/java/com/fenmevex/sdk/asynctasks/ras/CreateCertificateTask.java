/*
 * Runs a create certificate request in the background and hands the typed response to the remote
 * authorization manager singleton. The manager handles both outcomes: updateCreatedCertificate on
 * success and errorCreateCertificate otherwise. Both receive the same response object, so the
 * manager sees whatever the request returned, including error responses.
 */
package com.fenmevex.sdk.asynctasks.ras;

import android.app.Activity;

import com.fenmevex.sdk.apis.ras.CreateCertificate;
import com.fenmevex.sdk.apis.ras.responses.CreateCertificateResponse;
import com.fenmevex.sdk.asynctasks.CommonAsyncTask;
import com.fenmevex.sdk.managers.RemoteAuthorizationManager;
import com.fenmevex.sdk.utils.Utils;

/**
 * AsyncTask for create certificate.
 * <pre>
 * new CreateCertificateTask(activity).execute(request);
 * </pre>
 */
public class CreateCertificateTask extends CommonAsyncTask<CreateCertificate, Void, CreateCertificateResponse> {

    private CreateCertificate request;

    public CreateCertificateTask(Activity activity) {
        super(activity);
        // The base class's response dialog is off because both outcomes are delegated to the
        // manager.
        setResponseDialogWillShow(false);
        setLogMsg(Utils.classNameToRequestName(getClass().getSimpleName()));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected CreateCertificateResponse doInBackground(CreateCertificate... params) {
        request = params[0];
        // The cast requires the request's send to return a CreateCertificateResponse.
        return (CreateCertificateResponse) request.send();
    }

    @Override
    protected void onPostExecute(CreateCertificateResponse response) {
        super.onPostExecute(response);
        if (isProcessWillContinue) {
            RemoteAuthorizationManager.getInstance(activity).updateCreatedCertificate(response);
        } else {
            RemoteAuthorizationManager.getInstance(activity).errorCreateCertificate(response);
        }
    }
}
