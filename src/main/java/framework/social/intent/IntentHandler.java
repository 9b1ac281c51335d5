/*
 * One callback through which an Intent reaches a handler such as SugarPlugin.
 */
package framework.social.intent;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
