/*
 * Login results travel from the activity's onActivityResult into the callback manager, which calls
 * back onSuccess, onCancel or onError on this object. On success the profile picture is downloaded
 * on OkHttp's thread and written to the cache directory, and then notifyProfile posts one result
 * to the UI thread; every failure path ends in notifySignInFailed instead. The constructor's
 * registration must happen before signIn, and the activity must forward its results here, or no
 * callback ever fires.
 */
package app.sdk.plugins;

import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.teltano.sugar.SugarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import sdk.sugar.plugin.SugarPlugin;

/**
 * Signs in with Facebook's login and hands the profile, with its picture saved in the cache
 * directory, to the game; shares links through
 * Facebook's share dialog.
 */
public class FacebookHelper extends SugarPlugin implements FacebookCallback<LoginResult> {
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public FacebookHelper(SugarActivity activity) {
        super(activity);
        // Registers once per instance on the shared LoginManager, which ties its login results to
        // this object's callback manager.
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public void share(int pluginId, String caption, String text, String link, String imagePath) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(link == null ? null : Uri.parse(link))
                .setQuote(text)
                .build();
        new ShareDialog(activity).show(content);
    }

    @Override
    public void signIn() {
        // Only public_profile is requested, and the outcome comes back later through
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(LoginResult result) {
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            activity.notifySignInFailed();
            return;
        }
        Uri link = profile.getLinkUri();
        // A missing profile link becomes "", so the game never receives null for it.
        String url = link == null ? "" : link.toString();
        // The file is named by profile id, so signing in again as the same user overwrites the
        // earlier picture.
        File picture = new File(activity.getCacheDir(), "profile_" + profile.getId());
        Request request = new Request.Builder().url(profile.getProfilePictureUri(200, 200).toString()).build();
        // enqueue runs these callbacks on OkHttp's own thread, which is why notifyProfile hops to
        // the UI thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed download still reports the sign-in, only without a picture.
                notifyProfile(profile, url, "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                String path = "";
                // path is set only after the whole body has been written, so an HTTP error status
                // or an exception while writing leaves "", and the body is closed on every path.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) {
                        try (OutputStream out = new FileOutputStream(picture)) {
                            out.write(body.bytes());
                        }
                        path = picture.getPath();
                    }
                } catch (IOException e) {
                    // The picture can't be had: the game gets "".
                }
                notifyProfile(profile, url, path);
            }
        });
    }

    /**
     * The game hears of the sign-in once, on the UI thread, with the picture's file path or "".
     */
    private void notifyProfile(Profile profile, String url, String imageFilePath) {
        activity.runOnUiThread(() -> activity.notifyFacebookResult(profile.getId(), profile.getName(), url, imageFilePath));
    }

    @Override
    public void onCancel() {
        activity.notifySignInFailed();
    }

    @Override
    public void onError(FacebookException error) {
        activity.notifySignInFailed();
    }
}
