/*
 * Subclasses override share, signIn, onActivityResult or handleIntent, and every plugin reports
 * back to the game through the SugarActivity it was built with.
 */
package sdk.sugar.plugin;

import android.content.Intent;

import com.teltano.sugar.SugarActivity;

import framework.social.intent.IntentHandler;

/**
 * A plugin that SugarActivity keeps under an id. The plain plugin shares nothing, cannot sign in
 * (the game hears that sign-in failed), and ignores activity results and intents.
 */
public class SugarPlugin implements IntentHandler {
    protected final SugarActivity activity;

    public SugarPlugin(SugarActivity activity) {
        this.activity = activity;
    }

    public void share(int pluginId, String caption, String text, String link, String imagePath) {
    }

    public void signIn() {
        // Reported at once, before signIn returns, so the game never waits for a login that can't
        // come.
        activity.notifySignInFailed();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void handleIntent(Intent intent) {
    }
}
