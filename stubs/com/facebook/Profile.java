package com.facebook;

import android.net.Uri;

/**
 * Stand-in for the signed-in Facebook profile (see CallbackManager). There is none until
 * setCurrentProfile sets one.
 */
public class Profile {
    private static Profile current;
    private final String id;
    private final String name;
    private final Uri linkUri;

    public Profile(String id, String name, Uri linkUri) {
        this.id = id;
        this.name = name;
        this.linkUri = linkUri;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /**
     * Only sets a field; the Facebook SDK also caches the profile and broadcasts the change.
     */
    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getLinkUri() {
        return linkUri;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
