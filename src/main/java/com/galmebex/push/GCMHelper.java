package com.galmebex.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galmebex.metropolis.traffic.taipei.MainActivity;

import java.io.IOException;

/**
 * GCM infrastructure library
 */
@SuppressWarnings("unused")
public class GCMHelper {
    /** GCM sender id */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /** GCM SharedPreferences registration id key */
    private static final String PROPERTY_REG_ID = "registration_id";
    /** GCM SharedPreferences app version key */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /** 是否有向伺服器註冊 key */
    public static final String SERVER_REGISTERED = "Server_regsitered";
    /** Request code of the Google Play services error dialog. */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /** 外部listener */
    private PushListener listener;
    /** 本程式 activity */
    private Activity activity;

    /**
     * 建構子
     * @param activity 本程式 activity
     */
    public GCMHelper(Activity activity) {
        // With a null listener, a registration id is still stored, but nothing is sent to the app
        // server and no completion callback happens.
        this(activity, null);
    }

    /**
     * 建構子
     * @param activity 本程式 activity
     * @param listener 外部listener
     */
    public GCMHelper(Activity activity, PushListener listener) {
        this.activity = activity;
        setPushListener(listener);
    }

    /**
     * 取得 application activity
     * @return application activity
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * 設定 外部listener
     * @param listener 外部listener
     */
    public void setPushListener(PushListener listener) {
        this.listener = listener;
    }

    /**
     * 向GCM伺服器註冊
     * @return GCM state<br>
     *  PLAY_SERVICES_NEED_PLAY_SERVICE<br>
     *  PLAY_SERVICES_UNSUPPORT<br>
     *  NEED_REGISTER<br>
     *  AVAILABLE
     */
    public GCMState startGCM() {
        return openGCM();
    }

    /**
     * 向GCM伺服器註冊
     * @return GCM state<br>
     *  PLAY_SERVICES_NEED_PLAY_SERVICE<br>
     *  PLAY_SERVICES_UNSUPPORT<br>
     *  NEED_REGISTER<br>
     *  AVAILABLE
     */
    public GCMState openGCM() {
        GCMState state;
        switch (checkPlayServices()) {
            case SUPPROT:
                String regid = getRegistrationId();
                // An empty id also covers the case where the app version changed since the id was
                // stored. Registration then starts asynchronously, NEED_REGISTER is returned at
                // once, and the outcome arrives only through the listener.
                if (regid.isEmpty()) {
                    registerInBackground();
                    state = GCMState.NEED_REGISTER;
                } else {
                    state = GCMState.AVAILABLE;
                }
                break;
            case NEED_PLAY_SERVICE:
                state = GCMState.PLAY_SERVICES_NEED_PLAY_SERVICE;
                break;
            default:
                state = GCMState.PLAY_SERVICES_UNSUPPORT;
        }
        return state;
    }

    /**
     * 取得 GCM registration id<br>
     * 取不到或版本已變更就回傳空字串
     * @return GCM registration id
     */
    public String getRegistrationId() {
        SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            // Integer.MIN_VALUE as the default means a missing stored version never equals a real
            // versionCode. A missing version therefore always forces re-registration.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion();
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * 取得目前版本號
     * @return 目前版本號
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * 取得 SharedPreferences
     * @return SharedPreferences
     */
    public SharedPreferences getGCMPreferences() {
        // The preferences file is named after MainActivity's simple class name. Renaming that
        // class would lose the stored id and version.
        return activity.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * 確認是否有裝 Google Play services
     * @return Play Services state<br>
     *  SUPPROT = 有安裝<br>
     *  NEED_PLAY_SERVICE = 沒安裝但有支援<br>
     *  UNSUPPORT = 不支援
     */
    public PlayServicesState checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        PlayServicesState state;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // As a side effect, this shows a dialog on the activity. Its result comes back to
                // the activity with request code 9000.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
                state = PlayServicesState.NEED_PLAY_SERVICE;
            } else {
                state = PlayServicesState.UNSUPPORT;
            }
        } else {
            state = PlayServicesState.SUPPROT;
        }
        return state;
    }

    /**
     * 向 GCM 服務申請 registration id
     */
    private void registerInBackground() {
        new AsyncTaskRegister().execute();
    }

    /**
     * 存 GCM registration id
     * @param regId GCM registration id
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply() writes to disk asynchronously. The in-memory preferences are updated at once, so
        // a following getRegistrationId call already sees the new value.
        editor.apply();

    }

    /** 執行GCM註冊 */
    private final class AsyncTaskRegister extends AsyncTask<Void, Void, String> {

        /**
         * 在背景執行 GCM 註冊以取得 registration id
         * @return registration id
         */
        @Override
        protected String doInBackground(Void... params) {
            String msg;
            GoogleCloudMessaging gcm;
            try {
                gcm = GoogleCloudMessaging.getInstance(activity);
                // register() is a blocking network call, which is why it runs inside
                // doInBackground and not on the main thread.
                msg = gcm.register(SENDER_ID);

                if((msg!=null)&&(!msg.isEmpty())){
                    // The id is saved before the app server is told. If the listener returns
                    // false, the id is overwritten with an empty string, so the next openGCM
                    // registers again.
                    storeRegistrationId(msg);

                    // This listener method is called on the background thread, not the main
                    // thread.
                    if (listener != null && !listener.gcmSendRegistrationIdToAppServer(msg)) {
                        storeRegistrationId("");
                        msg = "";
                    }
                }else msg="";
            } catch (IOException ex) {
                msg = "";
                ex.printStackTrace();
            }
            return msg;
        }

        /**
         * 通知外部 GCM 註冊結束
         * @param msg registration id
         */
        @Override
        protected void onPostExecute(String msg) {
            if (listener != null) {
                // Runs on the main thread. msg is never null here because every path in
                // doInBackground sets it, using an empty string on failure.
                listener.gcmRegistered(!msg.isEmpty(), msg);
            }
        }
    }

    /**
     * GCM about state
     */
    public enum GCMState {
        /** PLAY_SERVICES_NEED_PLAY_SERVICE */
        PLAY_SERVICES_NEED_PLAY_SERVICE,
        /** PLAY_SERVICES_UNSUPPORT */
        PLAY_SERVICES_UNSUPPORT,
        /** NEED_REGISTER */
        NEED_REGISTER,
        /** AVAILABLE */
        AVAILABLE
    }

    /**
     * External push listener.
     */
    public interface PushListener {
        /**
         * {@link GCMHelper#registerInBackground} has asynchronously result notify.
         * @param isSuccess true: success, false: fail.
         * @param msg If 'isSuccess' is success, 'msg' is the registration id.
         *            Otherwise, 'msg' is empty.
         */
        void gcmRegistered(boolean isSuccess, String msg);

        /**
         * {@link GCMHelper#registerInBackground} need to save the registration id
         * to application server.
         * @param regId Registration id from gcm.register.
         * @return false to discard the stored registration id
         */
        boolean gcmSendRegistrationIdToAppServer(String regId);
    }

    /**
     * Play services about state for GCM
     */
    public enum PlayServicesState {
        /** 有支援 */
        SUPPROT,
        /** 需要安裝 */
        NEED_PLAY_SERVICE,
        /** 不支援 */
        UNSUPPORT
    }
}
