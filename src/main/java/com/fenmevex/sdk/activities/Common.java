package com.fenmevex.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toolbar;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.R;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.managers.GoSignManager;

/**
 * Base activity of the SDK's screens, with the helpers its tasks, dialogs and fragments call.
 */
public class Common extends Activity {

    /**
     * Finishes with RESULT_CANCELED after a failed call; the result tells the caller under
     * Constants.KEY_TOKEN_EXPIRED whether the session ended with a 401.
     *
     * @param response the failed call's response; may be null
     */
    public void finish(Response response) {
        Intent data = new Intent();
        data.putExtra(Constants.KEY_TOKEN_EXPIRED, response != null && response.getStatusCode() == 401);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Saves the user's tokens from an authentication response.
     *
     * @param authenticationResponse the response holding the tokens
     */
    public void saveAccessToken(AuthenticationResponse authenticationResponse) {
        GoSignPreferences.saveTokenData(authenticationResponse);
    }

    /**
     * Sets the text of a TextView of this screen.
     *
     * @param id   the view's id
     * @param text the text
     */
    public void setTextInTextView(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Sets the text of a TextView of this screen.
     *
     * @param id      the view's id
     * @param stringId the string resource
     */
    public void setTextInTextView(int id, int stringId) {
        ((TextView) findViewById(id)).setText(stringId);
    }

    /**
     * Sets the text of a Button of this screen.
     *
     * @param id       the view's id
     * @param stringId the string resource
     */
    public void setTextInButton(int id, int stringId) {
        ((Button) findViewById(id)).setText(stringId);
    }

    /**
     * Gives the authorise button the branding colour.
     *
     * @param id the button's id
     */
    public void setBrandingOnAuthorise(int id) {
        findViewById(id).setBackgroundColor(GoSignManager.getLevelOneColor());
    }

    /**
     * Returns the screen's toolbar.
     *
     * @return the toolbar
     */
    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Shows the back arrow in the toolbar.
     */
    public void showBackButton() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
