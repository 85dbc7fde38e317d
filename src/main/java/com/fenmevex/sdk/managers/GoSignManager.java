package com.fenmevex.sdk.managers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.GoSignSDK;
import com.fenmevex.sdk.R;
import com.fenmevex.sdk.activities.PendingAuthorizationRequest;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.GenerateLoginAuthentication;
import com.fenmevex.sdk.apis.authentication.LoginAuthentication;
import com.fenmevex.sdk.apis.authentication.VerifyOTP;
import com.fenmevex.sdk.apis.authentication.VerifyQRCodeRequest;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.apis.ras.DeleteDevice;
import com.fenmevex.sdk.asynctasks.authentication.AuthenticationTask;
import com.fenmevex.sdk.asynctasks.authentication.GenerateLoginAuthenticationTask;
import com.fenmevex.sdk.asynctasks.authentication.VerifyOtpTask;
import com.fenmevex.sdk.asynctasks.authentication.VerifyQRTask;
import com.fenmevex.sdk.asynctasks.ras.DeleteDeviceTask;
import com.fenmevex.sdk.models.OTPVerifyInfo;
import com.fenmevex.sdk.utils.Alerts;
import com.fenmevex.sdk.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @file GoSignManager.java
 * @brief The file contains all the classes and methods that handles the
 * communication between application and GoSign SDK - Client Application
 **/

/**
 * This is singlton class GoSignManager, which handles all the exposed methods from the SDK.
 */
public class GoSignManager {

    /** Represents the login request data containing information of relying party. */
    private LoginAuthentication loginRequest;

    /** Stores the title of the Authorisation request */
    private String authScreenTitle;

    /** A static private variable 'instance' for GoSignManager **/
    private static GoSignManager instance;

    /** Result code for a registered device */
    public static final int RESULT_CODE_DEVICE_REGISTERED = 2001;

    /** Request code used when starting the pending authorization screen */
    public static final int LOGIN_AUTHENTICATION_REQUEST_CODE = 56;

    private DeviceRegistrationListener deviceRegistrationListener;
    private String language;

    public interface OnSessionListener {
        /**
         * Callback method for successful session implementation
         *
         * @param response Instance of response class containing details of incoming response.
         */
        void onSuccess(Response response);

        /**
         * Callback method for unsuccessful session implementation
         *
         * @param response Instance of response class containing details of incoming response.
         */
        void onFailure(Response response);
    }

    public interface DeviceRegistrationListener {

        /**
         * Callback method for successful device registration through remote authentication.
         *
         * @param context Activity in which the registration took place.
         */
        void deviceRegistrationSucceeded(Activity context);

        /**
         * Callback method for unsuccessful device registration through remote authentication.
         *
         * @param context  Activity in which the registration took place.
         * @param response Instance of response class containing details of incoming response.
         */
        void deviceRegistrationFailed(Activity context, Response response);
    }

    /**
     * Returns the current instance of GoSignManager class
     *
     * @return Instance of the GoSignManager class
     */
    public static synchronized GoSignManager getInstance() {
        if (instance == null) {
            instance = new GoSignManager();
        }
        return instance;
    }

    /**
     * Initializer to init the sdk with language if set
     *
     */
    private void initSDK() {
        if (language != null) {
            GoSignPreferences.setLanguage(language);
        } else {
            GoSignPreferences.setLanguage("en_us");
        }
    }

    /**
     * Saves the given account data and opens the pending authorization screen.
     * Shows an error alert if any of the required values is missing.
     *
     * @param parentActivity          Activity from where its being called.
     * @param lUserID                 User ID of the respective Master Account.
     * @param lClientID               Client ID of Master Account
     * @param lClientSecret           Cliente Secret of Master Account
     * @param lUrl                    Base Url to perform GoSign SDK WebService Operation.
     */
    public void openPendingAuthorization(Activity parentActivity, String lUserID, String lClientID, String lClientSecret, String lUrl) {
        if (GoSignSDK.getAppContext() == null) {
            GoSignSDK.setAppContext(parentActivity);
        }
        if (lUserID == null || lUserID.isEmpty() ||
                lClientID == null || lClientID.isEmpty() ||
                lClientSecret == null || lClientSecret.isEmpty() ||
                lUrl == null || lUrl.isEmpty()) {
            Alerts.showErrorAlert(parentActivity, parentActivity.getString(R.string.GOSIGN_DEVICE_SETTINGS_MISSING_REQUIRED_DATA));
        }else {
            initSDK();
            if (lUserID != null && !lUserID.isEmpty())
                GoSignPreferences.saveUserID(lUserID.trim());
            if (lClientID != null && !lClientID.isEmpty())
                GoSignPreferences.saveClientID(lClientID.trim());
            if (lClientSecret != null && !lClientSecret.isEmpty())
                GoSignPreferences.saveClientSecret(lClientSecret.trim());
            if (lUrl != null && !lUrl.isEmpty())
                GoSignPreferences.saveUrl(lUrl.trim());

            Intent mainActivityInstance = new Intent(parentActivity, PendingAuthorizationRequest.class);
            mainActivityInstance.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            parentActivity.startActivityForResult(mainActivityInstance, LOGIN_AUTHENTICATION_REQUEST_CODE);
        }
    }

    /**
     * Method to set the title of Authorisation request
     * @param title Title of the authorisation requests
     */
    public void setAuthorisationRequestTitle(String title) {
        this.authScreenTitle = title;
    }

    /**
     * Method to get the title of Authorisation request
     * @return title Title of the authorisation requests
     */
    public String getAuthorisationRequestTitle() {
        if (authScreenTitle != null && !authScreenTitle.isEmpty())
            return authScreenTitle;
        else if (GoSignSDK.getAppContext()!= null)
            return GoSignSDK.getAppContext().getString(R.string.GOSIGN_REMOTE_SIGNING_DIALOG_MSG);
        else
            return authScreenTitle;
    }


    /**
     * Authenticate the client with the client credentials and receive a 'client access token'
     * @param parentActivity Activity from where its being called.
     */
    public void clientCredentialsRequest(final Activity parentActivity) {
        // LoginAuthentication Object is created with the saved client details and grant type
        LoginAuthentication loginAuthentication = new LoginAuthentication(
                parentActivity,
                GoSignPreferences.getUrl(),
                GoSignPreferences.getClientID(),
                GoSignPreferences.getClientSecret(),
                Constants.GrantTypes.CLIENT_CREDENTIALS);

        // AuthenticationTask (Asynchronous task) will receive accesstoken, call back for success or failure.
        AuthenticationTask loginTask = new AuthenticationTask(parentActivity, new OnSessionListener() {
            @Override
            public void onSuccess(Response response) {
                AuthenticationResponse clientAuthenticationResponse = (AuthenticationResponse) response;
                GoSignPreferences.saveClientAccessToken(clientAuthenticationResponse.getAccessToken());
                generateLoginAuthentication(parentActivity);
            }

            @Override
            public void onFailure(Response response) {
                String errorDescription = parentActivity.getString(R.string.GOSIGN_COMMON_ERROR_MSG);
                if (response != null) {
                    if (response.getErrorDescription() != null)
                        errorDescription = response.getErrorDescription();
                }
                Alerts.showErrorAlert(parentActivity, errorDescription, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        parentActivity.finish();
                    }
                });
            }
        });
        // property to show alert on completion event, with respect to response.
        loginTask.setDialogWillShow(true);
        // Runs the task on the thread pool executor.
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginAuthentication);
    }

    /**
     * Authenticate the user with the password he owns and receive a 'access tokens'
     * @param parentActivity Activity from where its being called.
     */
    public void authenticateUser(final Activity parentActivity, String password, final OnSessionListener onSessionListener) {
        // LoginAuthentication Object is created with the saved user details, password and grant type
        LoginAuthentication loginAuthentication = new LoginAuthentication(
                parentActivity,
                GoSignPreferences.getUrl(),
                GoSignPreferences.getUserID(),
                password,
                GoSignPreferences.getClientID(),
                GoSignPreferences.getClientSecret(),
                Constants.GrantTypes.PASSWORD);

        // AuthenticationTask (Asynchronous task) will receive accesstoken, call back for success or failure.
        AuthenticationTask loginTask = new AuthenticationTask(parentActivity, onSessionListener);
        // property to show alert on completion event, with respect to response.
        loginTask.setDialogWillShow(true);
        // Runs the task on the thread pool executor.
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginAuthentication);
    }

    /**
     * Verify the user after scanning QR Code
     * @param parentActivity Activity from where its being called.
     */
    public void verifyQRCode(Activity parentActivity, String qrCode, final OnSessionListener onSessionListener) {
        VerifyQRCodeRequest verifyQRCodeRequest = new VerifyQRCodeRequest(qrCode);

        // VerifyQRTask (Asynchronous task) will call back for success or failure.
        VerifyQRTask verifyQRTask = new VerifyQRTask(parentActivity, onSessionListener);
        // property to show alert on completion event, with respect to response.
        verifyQRTask.setDialogWillShow(true);
        // Runs the task on the thread pool executor.
        verifyQRTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, verifyQRCodeRequest);
    }

    /**
     * Delegate method to generate login authentication
     *
     * @param parentActivity The current activity context.
     */
    public void generateLoginAuthentication(Activity parentActivity) {
        GenerateLoginAuthentication generateLoginAuthentication = new GenerateLoginAuthentication(GoSignPreferences.getUserID());
        GenerateLoginAuthenticationTask generateLoginAuthenticationTask = new GenerateLoginAuthenticationTask(parentActivity);
        generateLoginAuthenticationTask.setResponseDialogWillShow(false);
        generateLoginAuthenticationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, generateLoginAuthentication);
    }

    /**
     * Initializes login request data which is an instance of LoginAuthentication.
     *
     * @param parentActivity  Activity to get resources.
     * @param grantType             Grant type used to initialize and register request.
     */
    public void initialize(Context parentActivity, String grantType) {
        loginRequest = new LoginAuthentication(
                parentActivity,
                GoSignPreferences.getUrl(),
                GoSignPreferences.getClientID(),
                GoSignPreferences.getClientSecret(),
                grantType);
    }

    /**
     * Runs the login request prepared by initialize and reports the result.
     *
     * @param onSessionListener Instance of OnSessionListener to get the result.
     * @param parentActivity Activity from where its being called.
     */
    public void registerCallback(final OnSessionListener onSessionListener, final Activity parentActivity) {
        new AuthenticationTask(parentActivity, onSessionListener).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginRequest);
    }

    /**
     * This method is used deregister the device from GoSign Server.
     *
     * @param onSessionListener Instance of OnSessionListener to get the result.
     * @param parentActivity Activity from where its being called.
     */
    public void deRegisterDevice(final OnSessionListener onSessionListener, final Activity parentActivity) {
        if (Utils.isAccessTokenExpired(GoSignPreferences.getUserAccessTokenExpiry())) {
            GoSignManager.getInstance().initialize(parentActivity, Constants.GrantTypes.REFRESH_TOKEN);
            GoSignManager.getInstance().registerCallback(new OnSessionListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null && response.getStatusCode() == 200) {
                        GoSignPreferences.saveTokenData((AuthenticationResponse) response);
                    }
                    DeleteDevice deleteDevice = new DeleteDevice(GoSignPreferences.getDeviceSettings().getDeviceID());
                    new DeleteDeviceTask(parentActivity, onSessionListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteDevice);
                }

                @Override
                public void onFailure(Response response) {
                    onSessionListener.onFailure(response);
                }
            }, parentActivity);
        } else {
            DeleteDevice deleteDevice = new DeleteDevice(GoSignPreferences.getDeviceSettings().getDeviceID());
            new DeleteDeviceTask(parentActivity, onSessionListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteDevice);
        }
    }

    /**
     * This method is used deregister the device from GoSign Server.
     *
     * @param parentActivity Activity from where its being called.
     */
    public void deRegisterDevice(final Activity parentActivity) {
        DeleteDevice deleteDevice = new DeleteDevice(GoSignPreferences.getDeviceSettings().getDeviceID());
        new DeleteDeviceTask(parentActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteDevice);
    }

    /**
     * This method is used to deliver OTP (One Time Password) info to the server .
     * @param parentActivity  Activity from where its being called.
     * @param otpVerifyInfos    the OTPverifyInfo list
     */
    public void verifyAuthOtp(Activity parentActivity, List<OTPVerifyInfo> otpVerifyInfos, OnSessionListener onSessionListener) {
        VerifyOTP verifyOTP = new VerifyOTP(otpVerifyInfos);
        new VerifyOtpTask(parentActivity, onSessionListener).execute(verifyOTP);
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelOneColor(String mLevelColor) {
        GoSignManager.levelOneColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelTwoColor(String mLevelColor) {
        GoSignManager.levelTwoColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelFiveColor(String mLevelColor) {
        GoSignManager.levelFiveColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelThreeColor(String mLevelColor) {
        GoSignManager.levelThreeColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelFourColor(String mLevelColor) {
        GoSignManager.levelFourColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelSixColor(String mLevelColor) {
        GoSignManager.levelSixColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelSevenColor(String mLevelColor) {
        GoSignManager.levelSevenColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelEightColor(String mLevelColor) {
        GoSignManager.levelEightColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelNineColor(String mLevelColor) {
        GoSignManager.levelNineColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelTenColor(String mLevelColor) {
        GoSignManager.levelTenColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelElevenColor(String mLevelColor) {
        GoSignManager.levelElevenColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelTwelveColor(String mLevelColor) {
        GoSignManager.levelTwelveColor = mLevelColor;
    }

    /**
     * This method is used to set value for different background colors of levels in GoSignSDK.
     *
     * @param mLevelColor The level color hash code.
     */
    public void setLevelThirteenColor(String mLevelColor) {
        GoSignManager.levelThirteenColor = mLevelColor;
    }

    private static String levelOneColor;
    private static String levelTwoColor;
    private static String levelThreeColor;
    private static String levelFourColor;
    private static String levelFiveColor;
    private static String levelSixColor;
    private static String levelSevenColor;
    private static String levelEightColor;
    private static String levelNineColor;
    private static String levelTenColor;
    private static String levelElevenColor;
    private static String levelTwelveColor;
    private static String levelThirteenColor;

    public static int getLevelOneColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_one);
        try {
            if (levelOneColor != null && !levelOneColor.isEmpty())
                color = Color.parseColor(levelOneColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelTwoColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_two);
        try {
            if (levelTwoColor != null && !levelTwoColor.isEmpty())
                color = Color.parseColor(levelTwoColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelThreeColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_three);
        try {
            if (levelThreeColor != null && !levelThreeColor.isEmpty())
                color = Color.parseColor(levelThreeColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelFourColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_four);
        try {
            if (levelFourColor != null && !levelFourColor.isEmpty())
                color = Color.parseColor(levelFourColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelFiveColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_five);
        try {
            if (levelFiveColor != null && !levelFiveColor.isEmpty())
                color = Color.parseColor(levelFiveColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelSixColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_six);
        try {
            if (levelSixColor != null && !levelSixColor.isEmpty())
                color = Color.parseColor(levelSixColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelSevenColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_seven);
        try {
            if (levelSevenColor != null && !levelSevenColor.isEmpty())
                color = Color.parseColor(levelSevenColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelEightColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_eight);
        try {
            if (levelEightColor != null && !levelEightColor.isEmpty())
                color = Color.parseColor(levelEightColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelNineColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_nine);
        try {
            if (levelNineColor != null && !levelNineColor.isEmpty())
                color = Color.parseColor(levelNineColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelTenColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_ten);
        try {
            if (levelTenColor != null && !levelTenColor.isEmpty())
                color = Color.parseColor(levelTenColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelElevenColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_eleven);
        try {
            if (levelElevenColor != null && !levelElevenColor.isEmpty())
                color = Color.parseColor(levelElevenColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelTwelveColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_twelve);
        try {
            if (levelTwelveColor != null && !levelTwelveColor.isEmpty())
                color = Color.parseColor(levelTwelveColor);
        } catch (Exception e) {
        }
        return color;
    }

    public static int getLevelThirteenColor() {
        int color = ContextCompat.getColor(GoSignSDK.getContext(), R.color.gs_level_thirteen);
        try {
            if (levelThirteenColor != null && !levelThirteenColor.isEmpty())
                color = Color.parseColor(levelThirteenColor);
        } catch (Exception e) {
        }
        return color;
    }

    /**
     * This method is used to set the language with which GoSignSDK works.
     *
     * @param lang               The language and locations in a string, for example, en-us.
     */
    public void setLanguage(String lang) {
        this.language = lang;
    }

    /**
     * A map to return the language of app's locale settings.
     *
     * @return sdkLanguage  The language and locations to be set for the app, for example, en-US.
     */
    public String getLanguage() {
        Map<String, String> lanLocaleMap = new HashMap<String, String>();
        lanLocaleMap.put("ar", "ar-AE");
        lanLocaleMap.put("de", "de-DE");
        lanLocaleMap.put("el", "el-GR");
        lanLocaleMap.put("en", "en-US");
        lanLocaleMap.put("es", "es-ES");
        lanLocaleMap.put("fr", "fr-FR");
        lanLocaleMap.put("hi", "hi-IN");
        lanLocaleMap.put("id", "id-ID");
        lanLocaleMap.put("ja", "ja-JP");
        lanLocaleMap.put("lv", "lv-LV");
        lanLocaleMap.put("nb", "nb-NO");
        lanLocaleMap.put("nl", "nl-NL");
        lanLocaleMap.put("pt", "pt-Pt");
        lanLocaleMap.put("ro", "ro-RO");
        lanLocaleMap.put("ru", "ru-RU");
        lanLocaleMap.put("sr", "sr-CR");
        lanLocaleMap.put("th", "th-TH");
        lanLocaleMap.put("tr", "tr-TR");
        lanLocaleMap.put("vi", "vi-VN");
        lanLocaleMap.put("zh", "zh-CN");
        String sdkLanguage = lanLocaleMap.get(Locale.getDefault().getLanguage());
        return sdkLanguage;
    }

    /**
     * Method to handle scenarios where relying party can use to invoke on logout.
     */
    public void deleteLocalData() {
        GoSignPreferences.clear();

        try{
            KeypairManager.getInstance().deleteKey();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public DeviceRegistrationListener getDeviceRegistrationListener() {
        return deviceRegistrationListener;
    }

    public void setDeviceRegistrationListener(DeviceRegistrationListener deviceRegistrationListener) {
        this.deviceRegistrationListener = deviceRegistrationListener;
    }
}
