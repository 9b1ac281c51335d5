package com.mopub.common.privacy;

import android.util.Log;

/**
 * Stand-in for MoPub's consent state (see MoPub); each change is written to the log.
 */
public class PersonalInfoManager {
    private boolean consent;

    public void grantConsent() {
        consent = true;
        Log.i("MoPub", "consent granted");
    }

    public void revokeConsent() {
        consent = false;
        Log.i("MoPub", "consent revoked");
    }

    /**
     * Here only the flag counts; MoPub also checks whether GDPR applies.
     */
    public boolean canCollectPersonalInformation() {
        return consent;
    }
}
