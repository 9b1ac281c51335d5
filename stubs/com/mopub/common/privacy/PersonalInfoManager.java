package com.mopub.common.privacy;

/**
 * Stand-in for MoPub's consent state (see MoPub).
 */
public class PersonalInfoManager {
    private boolean consent;

    public void grantConsent() {
        consent = true;
    }

    public void revokeConsent() {
        consent = false;
    }

    public boolean canCollectPersonalInformation() {
        return consent;
    }
}
