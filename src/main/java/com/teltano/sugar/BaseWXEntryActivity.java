/*
 * Forwards its launch intent to a plugin handler taken from the static SugarActivity instance,
 * then finishes.
 */
package com.teltano.sugar;

import android.app.Activity;
import android.os.Bundle;
import framework.social.intent.IntentHandler;

public class BaseWXEntryActivity extends Activity {

    private IntentHandler getIntentHandler() {
        SugarActivity activity = SugarActivity.instance;
        // With no live SugarActivity there is no handler, and the intent is dropped.
        if(activity == null) return null;
        // 12 selects the WeChat handler
        return activity.getPlugin(12);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentHandler h = getIntentHandler();
        if(h != null) {
            h.handleIntent(getIntent());
        }

        // Runs whether or not a handler was found, so this activity closes right after onCreate.
        this.finish();
    }
}
