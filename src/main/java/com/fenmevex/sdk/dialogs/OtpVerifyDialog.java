package com.fenmevex.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenmevex.sdk.R;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.apis.authentication.responses.OtpResponse;
import com.fenmevex.sdk.managers.GoSignManager;
import com.fenmevex.sdk.models.OTPVerifyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the one-time passwords of the user's OTP profile, one field per OTP type, and verifies
 * them with the server. A wrong OTP leaves the dialog open; success continues the sign-in.
 */
public class OtpVerifyDialog extends DialogFragment {

    private static final String KEY_OTP_TYPES = "otp_types";

    private final List<EditText> fields = new ArrayList<EditText>();

    /**
     * Creates the dialog for the OTP types of a login answer.
     *
     * @param response the login answer, an OtpResponse
     * @return the dialog
     */
    public static OtpVerifyDialog newInstance(Response response) {
        OtpVerifyDialog dialog = new OtpVerifyDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(KEY_OTP_TYPES, new ArrayList<String>(((OtpResponse) response).getOtpTypes()));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String otpType : getArguments().getStringArrayList(KEY_OTP_TYPES)) {
            EditText field = new EditText(getActivity());
            field.setHint(otpType.replace('_', ' '));
            field.setTag(otpType);
            field.setInputType(InputType.TYPE_CLASS_NUMBER);
            layout.addView(field);
            fields.add(field);
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.GOSIGN_COMMON_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                })
                .create();
        // The OK button is bound once shown, so that a refused entry keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verify();
                    }
                });
            }
        });
        return dialog;
    }

    private void verify() {
        List<OTPVerifyInfo> otps = new ArrayList<OTPVerifyInfo>();
        for (EditText field : fields) {
            String otp = field.getText().toString().trim();
            if (otp.isEmpty()) {
                field.setError(getString(R.string.GOSIGN_DEVICE_SETTINGS_MISSING_REQUIRED_DATA));
                return;
            }
            otps.add(new OTPVerifyInfo((String) field.getTag(), otp));
        }
        final Activity activity = getActivity();
        GoSignManager.getInstance().verifyAuthOtp(activity, otps, new GoSignManager.OnSessionListener() {
            @Override
            public void onSuccess(Response response) {
                dismiss();
                ((PendingAuthorizationRequest) activity).saveCredentialsAndContinue((AuthenticationResponse) response);
            }

            @Override
            public void onFailure(Response response) {
                // The task has shown the server's error; the dialog stays for another try.
            }
        });
    }
}
