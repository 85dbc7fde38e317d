/*
 * Holds compile-time constants shared across the SDK: network timeouts, the default server
 * address, OAuth grant types, OTP and authentication profile names, push-notification and intent
 * keys, session modes, server version numbers and log labels. The nested classes only group
 * related values. Because they are inner classes holding static final constants, values are read
 * as Constants.GrantTypes.PASSWORD without any instance. API_URL is the fallback that
 * GoSignPreferences.getUrl returns when no "url" entry has been saved.
 */
package com.fenmevex.sdk;

public class Constants {


    /**
     * Timeout values; the signing-request and image-upload read timeouts (180) are longer than the
     * general read timeout (120).
     */
    public static final int READ_TIME_OUT_SEC = 120;
    public static final int CONNECTION_OUT_SEC = 30;
    public static final int READ_TIME_OUT_SIGNING_REQUEST_SEC = 180;
    public static final int READ_TIME_OUT_IMAGE_UPLOAD_SEC = 180;

    public static final double SESSION_EXPIRE_PERCENTAGE = 0.2;


    public static final String API_URL = "https://signing-server.example/service/ras";


    //Key for the Firebase token value
    public static final String KEY_FCM_TOKEN = "firebase_token";
    public static final String DEFAULT_FCM_VALUE = "no_fcm";

    /**
     * Same string as GrantTypes.REFRESH_TOKEN, so either constant yields "refresh_token".
     */
    public static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    public class GrantTypes {

        public static final String REFRESH_TOKEN = "refresh_token";
        public static final String PASSWORD = "password";
        public static final String CLIENT_CREDENTIALS = "client_credentials";
    }

    public class OTPTypes {

        public static final String OTP_TYPE_SMS = "SMS_OTP";
        public static final String OTP_TYPE_EMAIL = "EMAIL_OTP";
    }

    public class AuthProfiles {

        public static final String AUTH_PROFILE_OTPs = "OTP";
        public static final String AUTH_PROFILE_QR_CODE = "QR_CODE";
        public static final String AUTH_PROFILE_NONE = "NO_AUTHENTICATION";
    }

    public class PushNotificationTypes {
        public static final String ARS = "AUTHORISED_REMOTE_SIGNING";
        public static final String DOCUMENT_OPEN = "Document";
    }

    public class PushNotificationDataPlayLoadKeys {

        public static final String TITLE = "title";
        public static final String BODY = "body";
        public static final String TYPE = "notificationType";
        public static final String USER_ID = "userId";
        public static final String TRANSACTION_ID = "transactionId";

    }

    public class IntentKeys {
        public static final String CLIENT_ID = "client_id";
        public static final String CLIENT_SECRET = "client_secret";
        public static final String SESSION_MANAGER_MODE = "session_manager_mode";
        public static final String QR_VALUE = "QR_VALUE";
        public static final String USER_ID = "user_id";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String DEVICE_DEREGISTERED = "DEVICE_DEREGISTERED";
        public static final String PUSH_NOTIFICATION_TYPE = "push_notification_type";

    }


    /**
     * Distinct int modes 1 and 2. No mode is 0, so an int read with a 0 default matches neither.
     */
    public class SessionManagerMode {
        public static final int LOGIN = 1;
        public static final int PENDING_AUTHORISATION = 2;
    }

    /**
     * Typed long with ascending values 62, 63 and 65, so numeric comparisons such as >=
     * SERVER_VERSION_63 separate older servers from newer ones.
     */
    public class ServerVersions {
        public static final long SERVER_VERSION_62 = 62;
        public static final long SERVER_VERSION_63 = 63;
        public static final long SERVER_VERSION_65 = 65;
    }

    /**
     * Reuses the standard HTTP codes 503 (Service Unavailable) and 504 (Gateway Timeout) for the
     * no-connection and timeout conditions.
     */
    public static final int STATUS_CODE_NO_INTERNET = 503;
    public static final int STATUS_CODE_REQUEST_TIMEOUT = 504;
    public static final String KEY_TOKEN_EXPIRED = "acess_refresh_token_expired";

    public class LogsConstants {
        public static final String ON_RESUME = "onResume";
        public static final String ON_PAUSE = "onPause";
        public static final String ON_DESTROY = "onDestroy";
        public static final String ON_CREATE = "onCreate";
        public static final String CALL_SUCCESS = "Call Success";
        public static final String CALL_FAILURE = "Call Failure";
        public static final String CALL_STARTED = "Call Started";
    }

    /**
     * Plain text labels, not the int priority levels of android.util.Log.
     */
    public class LogsType {
        public static final String DEBUG = "Debug";
        public static final String ERROR = "Error";
        public static final String INFO = "Info";
        public static final String WARM = "Warm";
        public static final String VERBOSE = "Verbose";
    }

}
