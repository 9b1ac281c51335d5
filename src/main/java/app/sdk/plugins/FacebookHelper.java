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

import java.util.Collections;

import sdk.sugar.plugin.SugarPlugin;

/**
 * Signs in with Facebook's login and hands the profile to the game; shares links through
 * Facebook's share dialog.
 */
public class FacebookHelper extends SugarPlugin implements FacebookCallback<LoginResult> {
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public FacebookHelper(SugarActivity activity) {
        super(activity);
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
        activity.notifyFacebookResult(profile.getId(), profile.getName(), link == null ? "" : link.toString(),
                profile.getProfilePictureUri(200, 200).toString());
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
