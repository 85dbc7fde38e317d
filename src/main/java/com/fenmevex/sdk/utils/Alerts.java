package com.fenmevex.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The SDK's alert dialogs.
 */
public class Alerts {

    /**
     * Shows an error message with an OK button that only closes the alert.
     *
     * @param activity the activity to show it on
     * @param message  the message
     */
    public static void showErrorAlert(Activity activity, String message) {
        showErrorAlert(activity, message, null);
    }

    /**
     * Shows an error message with an OK button.
     *
     * @param activity the activity to show it on
     * @param message  the message
     * @param onOk     run when OK is pressed; may be null
     */
    public static void showErrorAlert(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /**
     * Asks the user to confirm an action.
     *
     * @param activity the activity to show it on
     * @param title    the title
     * @param message  the question
     * @param onYes    run when the user confirms
     */
    public static void showConfirmationAlert(Activity activity, String title, String message, DialogInterface.OnClickListener onYes) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onYes)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Tells the user that a request was cancelled.
     *
     * @param activity the activity to show it on
     * @param message  the message
     * @param iconRes  the icon shown beside the message
     * @param onOk     run when OK is pressed
     */
    public static void showCancelledRequestAlert(Activity activity, String message, int iconRes, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(activity)
                .setIcon(iconRes)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }
}
