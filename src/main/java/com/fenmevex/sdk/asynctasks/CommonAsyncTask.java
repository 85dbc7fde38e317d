/*
 * A base for the SDK's background request tasks. It shows a loading dialog in onPreExecute, and in
 * onPostExecute it dismisses the dialog and sorts the Response result by status code into
 * isProcessWillContinue. It then alerts on failures and logs success or failure. Subclasses
 * implement doInBackground, call a super onPostExecute first, and then branch on
 * isProcessWillContinue. The two-argument onPostExecute sorts results the same way, but it has no
 * 401 case and its alerts do not close the activity.
 */
package com.fenmevex.sdk.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.R;
import com.fenmevex.sdk.activities.Common;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.utils.Alerts;
import com.fenmevex.sdk.utils.Logger;

public abstract class CommonAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * The prefix for the "Call Started/Success/Failure" logs; subclasses set it in their
     * constructor, because onPreExecute reads it first.
     */
    private String logMsg = "";
    protected ProgressDialog dialog;
    protected Common activity;

    /**
     * Read only in onPreExecute, so setDialogWillShow has an effect only when called before
     * execute.
     */
    protected boolean isDialogWillShow;

    /**
     * Starts true; onPostExecute overwrites it, and subclasses read it right after the super call.
     */
    protected boolean isProcessWillContinue;

    /**
     * When false, the base shows no alerts and leaves failure messages to the subclass.
     */
    protected boolean isResponseDialogWillShow;

    public CommonAsyncTask(Activity activity) {
        // An activity that is not a Common throws ClassCastException here; a null activity passes
        // the cast and turns off the dialog and the alerts.
        this.activity = (Common) activity;
        this.isDialogWillShow = true;
        this.isProcessWillContinue = true;
        this.isResponseDialogWillShow = true;//by default true
    }

    public String getLogMsg() {
        return logMsg;
    }

    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }

    public void setDialogWillShow(boolean isDialogWillShow) {
        this.isDialogWillShow = isDialogWillShow;
    }

    public void setResponseDialogWillShow(boolean showResponseDialog) {
        this.isResponseDialogWillShow = showResponseDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logger.logDebug(activity, logMsg + " Call Started");
        if (this.activity != null && isDialogWillShow) {
            // The dialog stays null when it is not shown, and onPostExecute checks for that before
            // dismissing.
            this.dialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.GOSIGN_COMMON_LOADER_LABEL_LOAD));
        }
    }

    @SuppressWarnings("null")
    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // Dismissal is skipped when the activity is finishing or destroyed, because its window may
        // already be gone.
        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        if (result != null) {
            // Result must be a Response or a subclass of it; any other type throws
            // ClassCastException here.
            Response res = (Response) result;
            switch (res.getStatusCode()) {
                case 200:
                case 201:
                    isProcessWillContinue = true;
                    break;
                // A request timeout counts as continuable, so subclasses go on as they would after
                // a success.
                case Constants.STATUS_CODE_REQUEST_TIMEOUT:
                    isProcessWillContinue = true;
                    break;
                case 401:
                    // On 401 the activity is closed through Common.finish with the response, and
                    // no alert is shown.
                    activity.finish(res);
                    isProcessWillContinue = false;
                    break;
                // Any other code, for example 400 or 500, stops the flow; the alert shows the
                // server's error description or a generic message, and tapping it sets
                // RESULT_CANCELED and finishes the activity.
                default:
                    isProcessWillContinue = false;
                    if (activity != null && isResponseDialogWillShow) {
                        if (res.getErrorDescription() != null) {
                            Alerts.showErrorAlert(activity, res.getErrorDescription(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.setResult(Activity.RESULT_CANCELED);
                                    activity.finish();
                                }
                            });
                        } else {
                            Alerts.showErrorAlert(activity, activity.getString(R.string.GOSIGN_COMMON_ERROR_MSG), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.setResult(Activity.RESULT_CANCELED);
                                    activity.finish();
                                }
                            });
                        }
                    }
            }
        } else {
            // A null result, such as from a send that threw, counts as a failure; the alert is
            // skipped when the activity is already finishing.
            isProcessWillContinue = false;
            if (activity != null && isResponseDialogWillShow && !activity.isFinishing()) {
                Alerts.showErrorAlert(activity, activity.getString(R.string.GOSIGN_COMMON_ERROR_MSG), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.setResult(Activity.RESULT_CANCELED);
                        activity.finish();
                    }
                });
            }
        }

        if (isProcessWillContinue) {
            Logger.logDebug(activity, logMsg + " Call Success");
        } else {
            Logger.logDebug(activity, logMsg + " Call Failure");
        }
    }

    /**
     * This is an overload, not an override, so AsyncTask still calls the one-argument version and
     * subclasses must call this one themselves; isBackgroundColor is never read, a 401 falls to
     * the default branch, and its alerts have no click listener, so the activity stays open.
     */
    public void onPostExecute(Result result, boolean isBackgroundColor) {
        super.onPostExecute(result);
        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        if (result != null) {
            Response res = (Response) result;
            switch (res.getStatusCode()) {
                case 200:
                case 201:
                    isProcessWillContinue = true;
                    break;
                case Constants.STATUS_CODE_REQUEST_TIMEOUT:
                    isProcessWillContinue = true;
                    break;
                default:
                    isProcessWillContinue = false;
                    if (activity != null && isResponseDialogWillShow) {
                        if (res.getErrorDescription() != null) {
                            Alerts.showErrorAlert(activity, res.getErrorDescription());
                        } else {
                            Alerts.showErrorAlert(activity, activity.getString(R.string.GOSIGN_COMMON_ERROR_MSG));
                        }
                    }
            }
        } else {
            isProcessWillContinue = false;
            if (activity != null && isResponseDialogWillShow && !activity.isFinishing()) {
                Alerts.showErrorAlert(activity, activity.getString(R.string.GOSIGN_COMMON_ERROR_MSG));
            }
        }

        if (isProcessWillContinue) {
            Logger.logDebug(activity, logMsg + " Call Success");
        } else {
            Logger.logDebug(activity, logMsg + " Call Failure");
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        // Returns null by default, so a subclass that does not override it always ends in the
        // null-result failure path.
        return null;
    }

}
