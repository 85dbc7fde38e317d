/*
 * Sends a delete device request on a plain AsyncTask rather than the shared base class, managing
 * its own progress dialog and debug log lines. The outcome only reaches a caller through the
 * optional session listener; a task built without one just dismisses the dialog. deleteLocalData
 * is a separate helper that clears the stored preferences and deletes the key pair, and nothing in
 * this class calls it.
 */
package com.fenmevex.sdk.asynctasks.ras;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.R;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.DeleteDevice;
import com.fenmevex.sdk.managers.GoSignManager;
import com.fenmevex.sdk.managers.KeypairManager;
import com.fenmevex.sdk.utils.Logger;
import com.fenmevex.sdk.utils.Utils;

/**
 * AsyncTask for delete device.
 * <pre>
 * new DeleteDeviceTask(activity).execute(request);
 * </pre>
 */
public class DeleteDeviceTask extends AsyncTask<DeleteDevice, Void, Response> {
    private Activity activity;
    private DeleteDevice request;
    protected boolean isDialogWillShow;
    private String logMsg = "";
    protected ProgressDialog dialog;

    private GoSignManager.OnSessionListener onSessionListener;

    /**
     * Constructor without a listener: no progress dialog by default and no outcome callback at
     * all.
     */
    public DeleteDeviceTask(Activity activity) {
        this.activity = activity;
        isDialogWillShow = false;
        logMsg = Utils.classNameToRequestName(getClass().getSimpleName());
    }

    /**
     * With a listener the progress dialog is shown by default; setDialogWillShow can change that
     * before execute is called.
     */
    public DeleteDeviceTask(Activity activity, GoSignManager.OnSessionListener onSessionListener) {
        this.activity = activity;
        this.onSessionListener = onSessionListener;
        isDialogWillShow = true;
        logMsg = Utils.classNameToRequestName(getClass().getSimpleName());
    }

    public void setDialogWillShow(boolean dialogWillShow) {
        isDialogWillShow = dialogWillShow;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logger.logDebug(activity, logMsg + " Call Started");

        // Needs both a non-null activity and the flag, so the dialog stays off when either is
        // missing.
        if (activity != null && isDialogWillShow) {
            dialog = ProgressDialog.show(activity, "", activity.getString(R.string.GOSIGN_COMMON_LOADER_LABEL_LOAD));
        }
    }

    @Override
    protected Response doInBackground(DeleteDevice... params) {
        request = params[0];
        return request.send();
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        // Dismissed first, whatever the outcome, before any listener callback runs.
        if (activity != null && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // A null response counts as a failure and is passed to onFailure as null.
        if (response == null && onSessionListener != null) {
            onSessionListener.onFailure(response);
            Logger.logDebug(activity, logMsg + " Call Failure");
        } else if(response != null || onSessionListener != null) {
            // Any status other than 200 is a failure; for example, 204 goes to onFailure.
            if (response.getStatusCode() != 200 && onSessionListener != null) {
                onSessionListener.onFailure(response);
                Logger.logDebug(activity, logMsg + " Call Failure");
            } else if (onSessionListener != null) {
                onSessionListener.onSuccess(response);
                Logger.logDebug(activity, logMsg + " Call Success");
            }
        }
    }

    public void deleteLocalData() {
        GoSignPreferences.clear();
        // A failure while deleting the key is printed and swallowed, so the preferences cleared
        // above stay cleared either way.
        try {
            KeypairManager.getInstance().deleteKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
