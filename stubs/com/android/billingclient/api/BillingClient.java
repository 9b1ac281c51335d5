package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;

/**
 * Stand-in for Google Play Billing (not served here), over the Store stand-in. Asynchronous
 * answers reach their listeners on the main thread, as the store's do.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }

    /**
     * Always reports OK with no Play Store, and onBillingServiceDisconnected is never called here.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        main.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK),
                Store.products(params.getSkuType(), params.getSkusList())));
    }

    /**
     * Shows the store's purchase screen; its outcome reaches the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity goes unused and no screen appears; the outcome is the code from
        // Store.takeNextFlowResult, so only one flow per setNextFlowResult call buys.
        SkuDetails details = params.getSkuDetails();
        Log.i("BillingClient", "purchase flow for " + details.getSku());
        int code = Store.takeNextFlowResult();
        if (code == BillingResponseCode.OK) {
            Purchase purchase = Store.buy(details.getType(), details.getSku());
            main.post(() -> listener.onPurchasesUpdated(result(code), Collections.singletonList(purchase)));
        } else {
            main.post(() -> listener.onPurchasesUpdated(result(code), null));
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        int code = Store.consume(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(result(code), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code = Store.acknowledge(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result(code)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(Store.owned(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        main.post(() -> historyListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), Store.history(skuType)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; Play Billing's build throws unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
