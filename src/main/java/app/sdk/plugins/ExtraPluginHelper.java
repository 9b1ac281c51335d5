/*
 * Adds no behaviour of its own, so every call falls through to SugarPlugin's defaults.
 */
package app.sdk.plugins;

import com.teltano.sugar.SugarActivity;

import sdk.sugar.plugin.SugarPlugin;

public class ExtraPluginHelper extends SugarPlugin {
    public ExtraPluginHelper(SugarActivity activity) {
        super(activity);
    }
}
