package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

/**
 * Stand-in for Facebook's log-in (a sign-in service, not rebuilt). Its log-in screen answers at
 * once, through the registered callback manager as an activity result: signed in when a profile is
 * current, else cancelled.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        callbackManager = manager;
        manager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                // Passes an empty LoginResult, without the access token and granted permissions
                // that Facebook's carries.
                callback.onSuccess(new LoginResult());
            } else {
                callback.onCancel();
            }
        });
    }

    /**
     * Ignores the activity and permissions, which Facebook's SDK uses for its log-in screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("LoginManager", "log in for " + permissions);
        CallbackManager manager = callbackManager;
        int resultCode = Profile.getCurrentProfile() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(() -> manager.onActivityResult(REQUEST_CODE, resultCode, null));
    }
}
