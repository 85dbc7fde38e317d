package com.fenmevex.sdk.asynctasks.revokepush;

import android.app.Activity;

import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.revokepush.UnregisterPush;
import com.fenmevex.sdk.asynctasks.CommonAsyncTask;
import com.fenmevex.sdk.utils.Utils;

/**
 * AsyncTask for removing the push token's registration, quietly: no loader and no alert.
 * <pre>
 * new UnRegisterPushTask(activity).execute(request);
 * </pre>
 */
public class UnRegisterPushTask extends CommonAsyncTask<UnregisterPush, Void, Response> {

    public UnRegisterPushTask(Activity activity) {
        super(activity);
        setDialogWillShow(false);
        setResponseDialogWillShow(false);
        setLogMsg(Utils.classNameToRequestName(getClass().getSimpleName()));
    }

    @Override
    protected Response doInBackground(UnregisterPush... params) {
        return params[0].send();
    }
}
