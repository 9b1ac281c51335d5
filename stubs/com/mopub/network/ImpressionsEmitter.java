package com.mopub.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for MoPub's impression-level revenue feed (see MoPub): send hands an impression to
 * every listener, as the network does when an ad is seen.
 */
public class ImpressionsEmitter {
    private static final List<ImpressionListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(ImpressionListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ImpressionListener listener) {
        listeners.remove(listener);
    }

    public static void send(String adUnitId, ImpressionData impressionData) {
        for (ImpressionListener listener : listeners) {
            listener.onImpression(adUnitId, impressionData);
        }
    }
}
