/*
 * Builds an ACTION_SEND intent from the share arguments and opens it through the system chooser,
 * titled from a string resource.
 */
package sdk.sugar.plugin;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.teltano.sugar.StringResourceIds;
import com.teltano.sugar.SugarActivity;

import java.io.File;

/**
 * Shares through the system share sheet when no plugin is registered for the id.
 */
public class GameHelper extends SugarPlugin {
    public GameHelper(SugarActivity activity) {
        super(activity);
    }

    @Override
    public void share(int pluginId, String caption, String text, String link, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, caption);
        // Text and link are joined by a space when both are present, so text A and link B give "A
        // B"; otherwise whichever one is non-empty is sent.
        String body = TextUtils.isEmpty(link) ? text : TextUtils.isEmpty(text) ? link : text + " " + link;
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (TextUtils.isEmpty(imagePath)) {
            intent.setType("text/plain");
        } else {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(StringResourceIds.share_chooser_title)));
    }
}
