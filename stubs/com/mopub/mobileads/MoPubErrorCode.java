package com.mopub.mobileads;

/**
 * Stand-in for MoPub's load errors (see MoPub); the stand-in's ads always load.
 */
public enum MoPubErrorCode {
    /**
     * Only NO_FILL exists here; MoPub defines many error codes.
     */
    NO_FILL
}
