package com.fenmevex.sdk.helper;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmevex.sdk.R;

/**
 * Runs FingerprintManager's authentication for a CryptoObject, shows its state in a TextView and
 * reports the outcome to a Callback.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * What the helper reports.
     */
    public interface Callback {

        /** The fingerprint was recognised; the CryptoObject may be used now. */
        void onAuthenticated();

        /**
         * Authentication stopped with an error.
         *
         * @param errorCode one of FingerprintManager's FINGERPRINT_ERROR codes
         */
        void onError(int errorCode);
    }

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView status;
    private final Callback callback;
    private final Context context;
    private CancellationSignal cancellationSignal;

    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView status,
                               Callback callback, Context context) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.status = status;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Tells whether the device has a sensor and an enrolled fingerprint.
     *
     * @return true when fingerprint authentication can run
     */
    public boolean isFingerprintAuthAvailable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Starts listening for a fingerprint, when authentication is available.
     *
     * @param cryptoObject the object the recognised fingerprint unlocks
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        status.setText(R.string.GOSIGN_FINGERPRINT_HINT);
    }

    /**
     * Stops listening.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        status.setText(R.string.GOSIGN_FINGERPRINT_SUCCESS);
        icon.setColorFilter(context.getColor(R.color.gs_level_nine));
        callback.onAuthenticated();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        status.setText(errString);
        icon.setColorFilter(context.getColor(R.color.gs_level_eleven));
        callback.onError(errorCode);
    }

    @Override
    public void onAuthenticationFailed() {
        status.setText(R.string.GOSIGN_FINGERPRINT_NOT_RECOGNIZED);
        icon.setColorFilter(context.getColor(R.color.gs_level_eleven));
    }
}
