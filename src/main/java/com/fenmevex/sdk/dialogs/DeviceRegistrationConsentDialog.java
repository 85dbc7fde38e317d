/*
 * Shows a dialog that asks for consent before device registration and cannot be dismissed without
 * a choice. Accepting calls RemoteAuthorizationManager.registerDevice, which needs the device
 * settings kept by initDeviceRegistration. Cancelling ends the host activity with RESULT_CANCELED.
 */
package com.fenmevex.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenmevex.sdk.R;
import com.fenmevex.sdk.managers.RemoteAuthorizationManager;

/**
 * Asks the user to consent to registering this device. Accepting registers it; cancelling
 * finishes the SDK's screen with RESULT_CANCELED.
 */
public class DeviceRegistrationConsentDialog extends DialogFragment {

    /**
     * Creates the dialog.
     *
     * @return the dialog
     */
    public static DeviceRegistrationConsentDialog newInstance() {
        return new DeviceRegistrationConsentDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and touches outside the dialog can't dismiss it, so the user must pick one
        // of the two buttons.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.GOSIGN_DEVICE_REGISTRATION_CONSENT)
                .setPositiveButton(R.string.GOSIGN_DEVICE_REGISTRATION_ACCEPT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getInstance also binds the singleton to this activity, so the
                        // registration's tasks and error alerts run against the current screen.
                        RemoteAuthorizationManager.getInstance(getActivity()).registerDevice();
                    }
                })
                .setNegativeButton(R.string.GOSIGN_COMMON_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is set before finish so that the caller sees the
                        // cancellation.
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                })
                .create();
    }
}
