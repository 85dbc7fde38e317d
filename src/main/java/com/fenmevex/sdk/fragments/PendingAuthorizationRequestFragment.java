/*
 * Displays one pending remote authorisation request and handles the results of the async tasks
 * that fetch, authorise and cancel it. RemoteAuthorizationManager starts fetches and
 * authentication, and the result arrives through the PostExecution methods. Those methods switch
 * between the request layout and the no-request layout and store the response that
 * openSigningDialog hands to RequestSigningDialog. After an authorise, cancel or error,
 * hasToCloseIfNoRequest and lastRequestStatusCode are set and a new fetch starts; if that fetch
 * finds nothing, the activity finishes with the stored code, otherwise the next request is shown.
 * Declining asks for confirmation and refreshes an expired token before sending the cancel
 * request.
 */
package com.fenmevex.sdk.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.R;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.apis.ras.CancelAuthorisedSigningRequest;
import com.fenmevex.sdk.apis.ras.responses.GetAuthorizedSigningResponse;
import com.fenmevex.sdk.asynctasks.ras.CancelAuthorisedSigningRequestTask;
import com.fenmevex.sdk.dialogs.DeviceRegistrationConsentDialog;
import com.fenmevex.sdk.dialogs.RequestSigningDialog;
import com.fenmevex.sdk.managers.GoSignManager;
import com.fenmevex.sdk.managers.RemoteAuthorizationManager;
import com.fenmevex.sdk.managers.SigningManager;
import com.fenmevex.sdk.parser.authorization.AuthorisationData;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;
import com.fenmevex.sdk.utils.Alerts;
import com.fenmevex.sdk.utils.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PendingAuthorizationRequestFragment extends CommonFragment {

    /**
     * Every view lookup in the result handlers goes through this root, set in setLayout.
     */
    private View rootView;

    /**
     * False until an action completes; once true, an empty fetch result finishes the activity
     * instead of showing the empty layout.
     */
    private boolean hasToCloseIfNoRequest;
    /**
     * Result code given to setResult when closing; only a successful authorise sets RESULT_OK.
     */
    private int lastRequestStatusCode = Activity.RESULT_CANCELED;
    /**
     * Holds the last non-empty response; an empty fetch does not clear it.
     */
    private GetAuthorizedSigningResponse authorizedSigningResponse;

    /**
     * Parsed form of the request XML, set only when a request is displayed.
     */
    private AuthorisationData authorisationData;

    public AuthorisationData getAuthorisationData() {
        return authorisationData;
    }

    public GetAuthorizedSigningResponse getAuthorizedSigningResponse() {
        return authorizedSigningResponse;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pending_authorization_request_fragment_gs, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first fetch starts as soon as the fragment is created.
        RemoteAuthorizationManager.getInstance(activity).initRemoteAuthorization();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setLayout(View v) {
        rootView = v;
    }

    @Override
    public void setListeners(View v) {

        ((Button) v.findViewById(R.id.button_authorize)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // When offline, an error alert whose button finishes the activity is shown
                    // instead of starting authentication; exceptions are only printed.
                    if (Utils.isOnline(getActivity())) {
                        RemoteAuthorizationManager.getInstance(activity)
                                .authenticateOnAuthorization();
                    } else {
                        Alerts.showErrorAlert(getActivity(), getString(R.string.GOSIGN_COMMON_ERROR_MSG),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ((Button) v.findViewById(R.id.button_refresh)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refresh and Retry both rerun the same initialisation as onCreate.
                RemoteAuthorizationManager.getInstance(activity)
                        .initRemoteAuthorization();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.setTextInTextView(R.id.textview_header_label, GoSignManager.getInstance().getAuthorisationRequestTitle());

        activity.setTextInButton(R.id.button_authorize, R.string.GOSIGN_COMMON_AUTHORISE);
        activity.setBrandingOnAuthorise(R.id.button_authorize);

        //Display refresh button
        if (GoSignPreferences.isRemember()) {
            activity.setTextInButton(R.id.button_refresh, R.string.GOSIGN_ARS_LIST_REFRESH);
            // The refresh button, toolbar title and back button are set up only when remember-me
            // is on.
            showRefreshButton();
            activity.getToolbar().setTitle(activity.getString(R.string.GOSIGN_MENU_AUTHORISATION_REQUESTS).toUpperCase());
            activity.showBackButton();

        }
    }

    public void openSigningDialog() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Uses the currently stored response, which is null if no request has been displayed yet.
        RequestSigningDialog newFragment = RequestSigningDialog.newInstance(authorizedSigningResponse);

        // Any dialog already shown under the same tag is removed in the same transaction, so at
        // most one such dialog is shown through this method.
        Fragment prev = getFragmentManager().findFragmentByTag(newFragment.getClass().getCanonicalName());
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (!newFragment.isAdded())
            newFragment.show(ft, newFragment.getClass().getCanonicalName());

    }

    public void showDeviceRegistrationConsentDialog() {
        // Same remove-then-show pattern as openSigningDialog, for the consent dialog.
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        DeviceRegistrationConsentDialog newFragment = DeviceRegistrationConsentDialog.newInstance();
        Fragment prev = getFragmentManager().findFragmentByTag(newFragment.getClass().getCanonicalName());
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (!newFragment.isAdded())
            newFragment.show(ft, newFragment.getClass().getCanonicalName());
    }

    public void declineRequest() {

        // The cancel call runs only after the user confirms the note.
        Alerts.showConfirmationAlert(activity, "",
                getString(R.string.GOSIGN_ARS_LIST_CANCEL_NOTE),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            // When device security has changed, confirming does nothing.
                            if (!SigningManager.getInstance().isDeviceSecurityChanged()) {
                                // Token handling matches the signing path: refresh first and
                                // cancel in the success callback, or finish with the error
                                // response.
                                if (Utils.isAccessTokenExpired(GoSignPreferences.getUserAccessTokenExpiry())) {
                                    GoSignManager.getInstance().initialize(activity, Constants.GrantTypes.REFRESH_TOKEN);
                                    GoSignManager.getInstance().registerCallback(new GoSignManager.OnSessionListener() {
                                        @Override
                                        public void onSuccess(Response responseObject) {
                                            AuthenticationResponse response = (AuthenticationResponse) responseObject;
                                            activity.saveAccessToken(response);

                                            CancelAuthorisedSigningRequest cancelAuthorisedSigningRequest =
                                                    new CancelAuthorisedSigningRequest(authorizedSigningResponse.getTransactionID());

                                            CancelAuthorisedSigningRequestTask cancelAuthorisedSigningRequestTask =
                                                    new CancelAuthorisedSigningRequestTask(activity);
                                            cancelAuthorisedSigningRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cancelAuthorisedSigningRequest);
                                        }

                                        @Override
                                        public void onFailure(Response errorResponse) {
                                            activity.finish(errorResponse);
                                        }
                                    }, activity);

                                } else {

                                    CancelAuthorisedSigningRequest cancelAuthorisedSigningRequest =
                                            new CancelAuthorisedSigningRequest(authorizedSigningResponse.getTransactionID());

                                    CancelAuthorisedSigningRequestTask cancelAuthorisedSigningRequestTask =
                                            new CancelAuthorisedSigningRequestTask(activity);
                                    cancelAuthorisedSigningRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cancelAuthorisedSigningRequest);
                                }

                            }
                        } catch (Exception e) {
                            // Failures, including a missing response, are only printed.
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * After a successful authorise the empty layout and a toast are shown, then a new fetch
     * decides the outcome: no further request finishes with RESULT_OK, another one is displayed.
     */
    public void authorizeRequestPostExecution() {

        ((PendingAuthorizationRequest) activity).hideMenuItem();

        ((PendingAuthorizationRequest) activity).showDeregister();
        rootView.findViewById(R.id.layout_request).setVisibility(View.GONE);
        rootView.findViewById(R.id.layout_no_pending_request).setVisibility(View.VISIBLE);

        Toast.makeText(activity, getString(R.string.GOSIGN_REMOTE_SIGNING_DIALOG_SIGN_SUCCESS),
                Toast.LENGTH_LONG).show();

        hasToCloseIfNoRequest = true;
        lastRequestStatusCode = Activity.RESULT_OK;

        RemoteAuthorizationManager.getInstance(activity).pullPendingAuthorizationRequest();
    }

    public void getAuthorizationRequestPostExecution(GetAuthorizedSigningResponse authorizedSigningResponse) {

        // A null response and a response without a request body are both treated as no pending
        // request.
        if (authorizedSigningResponse == null || authorizedSigningResponse.getRequest() == null) {

            rootView.findViewById(R.id.layout_request).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_no_pending_request).setVisibility(View.VISIBLE);

            ((PendingAuthorizationRequest) activity).showDeregister();
            if (hasToCloseIfNoRequest) {
                activity.setResult(lastRequestStatusCode);
                activity.finish();
            }
        } else {
            // The response is stored only here, so authorise and decline act on the request now
            // shown.
            this.authorizedSigningResponse = authorizedSigningResponse;

            ((PendingAuthorizationRequest) activity).showMenuItem();
            ((PendingAuthorizationRequest) activity).hideDeregister();
            rootView.findViewById(R.id.layout_request).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_no_pending_request).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_authorize).setVisibility(View.VISIBLE);

            try {
                String msgToSign = new String(Base64.decode(authorizedSigningResponse.getRequest(), Base64.DEFAULT));

                // Checked parser creation errors are rethrown unchecked so they reach the outer
                // catch and hide the authorise button.
                XmlParserCreator xmlParserCreator = new XmlParserCreator() {
                    public XmlPullParser createParser() {
                        try {
                            return XmlPullParserFactory.newInstance().newPullParser();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                };

                // Repeated sibling elements with the same name are read as lists while mapping the
                // XML onto AuthorisationData.
                authorisationData = new GsonXmlBuilder().setXmlParserCreator(xmlParserCreator)
                        .setSameNameLists(true).setPrimitiveArrays(true).create()
                        .fromXml(msgToSign, AuthorisationData.class);

                // Display text may arrive plain or Base64 encoded. It is decoded only when the
                // whole string fits the Base64 pattern, so plain text that happens to fit, such as
                // "abcd", is decoded too. Null metadata or text throws, which the outer catch
                // handles by hiding the authorise button; the request can still be declined.
                if (isStringBase64(authorisationData.getMetaData().getDisplayText())) {
                    try {
                        Base64.decode(authorisationData.getMetaData().getDisplayText().getBytes(), Base64.DEFAULT);

                        // The display text's UTF-8 bytes are decoded and turned back into a
                        // String; if decoding fails, the original text stays.
                        String decodedDisplayText = new String(Base64.decode(authorisationData.getMetaData().getDisplayText().getBytes("utf-8"), Base64.DEFAULT));

                        authorisationData.getMetaData().setDisplayText(decodedDisplayText);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String decodedDisplayText = authorisationData.getMetaData().getDisplayText();

                WebView webView = (WebView) rootView.findViewById(R.id.view_d2d);
                // The text, decoded or not, is rendered as HTML.
                webView.loadData(decodedDisplayText, "text/html; charset=utf-8", "UTF-8");
                webView.setVisibility(View.VISIBLE);
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or display failure hides only the authorise button; the request layout
                // stays visible.
                rootView.findViewById(R.id.button_authorize).setVisibility(View.GONE);
            }
        }

    }

    /**
     * The new fetch starts only when the user dismisses the cancelled alert, and closes with
     * RESULT_CANCELED if nothing is pending.
     */
    public void cancelRequestPostExecution() {

        hasToCloseIfNoRequest = true;
        lastRequestStatusCode = Activity.RESULT_CANCELED;

        Alerts.showCancelledRequestAlert(activity,
                getString(R.string.GOSIGN_REMOTE_SIGNING_DIALOG_SIGN_CANCEL),
                R.drawable.ic_signed,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RemoteAuthorizationManager.getInstance(activity).pullPendingAuthorizationRequest();
                    }
                });
    }

    //---UI management for the refresh button

    public void showRefreshButton() {
        // Refresh mode shows the refresh label and the no-records text.
        rootView.findViewById(R.id.button_refresh).setVisibility(View.VISIBLE);
        ((Button) rootView.findViewById(R.id.button_refresh)).setText(getString(R.string.GOSIGN_ARS_LIST_REFRESH));
        activity.setTextInTextView(R.id.textview_no_records, R.string.GOSIGN_ARS_LIST_NO_RECORD);
        rootView.findViewById(R.id.textview_no_records).setVisibility(View.VISIBLE);
    }

    public void showRetryButton() {
        // Retry mode reuses the same button with a Retry label and hides the no-records text.
        rootView.findViewById(R.id.button_refresh).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.textview_no_records).setVisibility(View.GONE);
        ((Button) rootView.findViewById(R.id.button_refresh)).setText(getString(R.string.GOSIGN_COMMON_RETRY));
    }

    public boolean isStringBase64(String string) {
        // The whole string must be groups of four Base64 characters with optional padding at the
        // end: QUJD and QUI= match, QUJ does not, and an empty string matches.
        String regex = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$";
        // A null argument throws NullPointerException here.
        return string.matches(regex);
    }

    private void showCustomToast(String message){
        LayoutInflater inflater = activity.getLayoutInflater();
        // The custom layout is inflated with the toast container as its root and used as the
        // toast's view.
        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) rootView.findViewById(R.id.custom_toast_container));

        // set a message
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * An authorise error closes with RESULT_CANCELED if the next fetch finds no request; otherwise
     * the next request is shown.
     */
    public void errorAuthorizeRequestPostExecution() {

        hasToCloseIfNoRequest = true;
        lastRequestStatusCode = Activity.RESULT_CANCELED;

        RemoteAuthorizationManager.getInstance(activity).pullPendingAuthorizationRequest();
    }

    /**
     * Same handling as a failed authorise, for a failed cancel.
     */
    public void errorCancelRequestPostExecution() {

        hasToCloseIfNoRequest = true;
        lastRequestStatusCode = Activity.RESULT_CANCELED;

        RemoteAuthorizationManager.getInstance(activity).pullPendingAuthorizationRequest();
    }
}
