package com.adjust.sdk;

/**
 * Stand-in for Adjust's device-id callback (see Adjust).
 */
public interface OnDeviceIdsRead {
    void onGoogleAdIdRead(String googleAdId);
}
