package com.mopub.network;

/**
 * Stand-in for MoPub's impression listener (see ImpressionsEmitter).
 */
public interface ImpressionListener {
    void onImpression(String adUnitId, ImpressionData impressionData);
}
