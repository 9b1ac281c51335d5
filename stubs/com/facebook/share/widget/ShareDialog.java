package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for Facebook's share dialog (a sign-in service's, not rebuilt): a share is written to
 * the log.
 */
public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public void show(ShareLinkContent content) {
        Log.i("ShareDialog", "share " + content.getContentUrl() + " " + content.getQuote());
    }
}
