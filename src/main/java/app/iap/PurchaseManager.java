/*
 * Runs Play Billing purchases for the activity passed in, and reports them to analytics and to the
 * receipt and account servers. The constructor connects the billing client, loads SKU details for
 * both product types and replays owned purchases three seconds later. It also resends any stored
 * subscription token and asks the account server which subscriptions are active. purchase() loads
 * details if needed, records pendingSku and launches the flow. onPurchasesUpdated then consumes or
 * acknowledges each purchase, notifies the activity and reports revenue. Subscription tokens and a
 * purchased flag persist in the "iap" preferences file.
 */
package app.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.teltano.picross.PicrossApp;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;

import app.iap.core.BillingBase;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager extends BillingBase implements PurchasesUpdatedListener {
    /**
     * Maps each SKU to its analytics event token; reportAdjustRevenue skips any SKU missing from
     * this map, so a new product reports no revenue until it is added here.
     */
    private static final HashMap<String, String> skuToAdjustToken = new HashMap<String, String>() {{
        put("nonogram.ten.dollar.coin", "YOUR_ADJUST_EVENT_TOKEN_1");
        put("nonogram.one.dollar.coin", "YOUR_ADJUST_EVENT_TOKEN_2");
        put("nonogram.two.dollar.coin", "YOUR_ADJUST_EVENT_TOKEN_3");
        put("nonogram.three.dollar.coin", "YOUR_ADJUST_EVENT_TOKEN_4");
        put("nonogram.ten.dollar.gem", "YOUR_ADJUST_EVENT_TOKEN_5");
        put("nonogram.three.dollar.gem", "YOUR_ADJUST_EVENT_TOKEN_6");
        put("nonogram.five.dollar.gem", "YOUR_ADJUST_EVENT_TOKEN_7");
        put("nonogram.four.dollar.pack", "YOUR_ADJUST_EVENT_TOKEN_8");
        put("nonogram.remove.ads", "YOUR_ADJUST_EVENT_TOKEN_9");
        put("nonogram.subscription.week", "YOUR_ADJUST_EVENT_TOKEN_10");
        put("nonogram.subscription.monthly", "YOUR_ADJUST_EVENT_TOKEN_11");
    }};

    /**
     * Receives every result callback, and also serves as the Context and Activity for the billing
     * client and its purchase flow.
     */
    private SugarActivity listener;

    private BillingClient billingClient;
    /**
     * Cached details for each product type: null until the first query answers, and null or empty
     * after a failed query, in which case the next load queries again.
     */
    private List<SkuDetails> inappDetails;
    private List<SkuDetails> subsDetails;
    /**
     * SKU of the last launched flow; only the failure branch of onPurchasesUpdated reads it, and
     * that branch then clears it.
     */
    private String pendingSku;
    private Handler handler;

    public PurchaseManager(SugarActivity listener) {
        this.listener = listener;

        // Main-looper handler, used only to delay the purchase restore.
        this.handler = new Handler(Looper.getMainLooper());

        this.billingClient = BillingClient.newBuilder(listener)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Details loading and the restore start only after a successful connection.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadInappDetails(null);
                    loadSubsDetails(null);

                    // restore
                    handler.postDelayed(() -> restorePurchases(), 3000);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Both calls run at construction, independent of the billing connection: one resends a
        // stored subscription token and the other checks active subscriptions with the account
        // server.
        restoreFromStorage();
        queryVerifiedSubscription();
    }

    private SharedPreferences prefs() {
        return PicrossApp.getInstance().getSharedPreferences("iap", Context.MODE_PRIVATE);
    }

    /**
     * Runs onComplete synchronously when details are already cached, otherwise after the
     * asynchronous query returns, whatever its result; callers must therefore cope with details
     * that are still missing.
     */
    private void loadInappDetails(Runnable onComplete) {
        if (inappDetails != null && !inappDetails.isEmpty()) {
            if (onComplete != null)
                onComplete.run();
            return;
        }

        List<String> skuList = new ArrayList<>();
        // INAPP_SKUS comes from BillingBase; subscriptions take their list from subscriptionSkus()
        // instead.
        Collections.addAll(skuList, INAPP_SKUS);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, (result, details) -> {
            PurchaseManager.this.inappDetails = details;
            if (onComplete != null)
                onComplete.run();
        });
    }

    private void loadSubsDetails(Runnable onComplete) {
        if (subsDetails != null && !subsDetails.isEmpty()) {
            if (onComplete != null)
                onComplete.run();
            return;
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(subscriptionSkus())
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, (result, details) -> {
            PurchaseManager.this.subsDetails = details;
            if (onComplete != null)
                onComplete.run();
        });
    }

    /**
     * Searches only the list matching the SKU's type, so a subscription SKU never matches in-app
     * details; returns null while that list is unloaded or lacks the SKU.
     */
    private SkuDetails findSkuDetails(String sku) {
        if (isSubscription(sku)) {
            if (subsDetails == null)
                return null;
            for (SkuDetails details : subsDetails) {
                if (details.getSku().equals(sku))
                    return details;
            }
        } else {
            if (inappDetails == null)
                return null;
            for (SkuDetails details : inappDetails) {
                if (details.getSku().equals(sku))
                    return details;
            }
        }
        return null;
    }

    private void purchaseInapp(String sku) {
        loadInappDetails(() -> {
            SkuDetails skuDetails = findSkuDetails(sku);
            // A SKU the store did not return fails at once with code -1, which is not a billing
            // response code, and no flow is launched.
            if (skuDetails == null) {
                listener.notifyPayResult(sku, false, -1);
                return;
            }

            // Set just before launching so that a failed or cancelled flow can be reported against
            // this SKU.
            this.pendingSku = sku;

            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            billingClient.launchBillingFlow(listener, purchaseParams);
        });
    }

    private void purchaseSubs(String sku) {
        loadSubsDetails(() -> {
            SkuDetails skuDetails = findSkuDetails(sku);
            if (skuDetails == null) {
                listener.notifyPayResult(sku, false, -1);
                return;
            }

            this.pendingSku = sku;

            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            billingClient.launchBillingFlow(listener, purchaseParams);
        });
    }

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Posts the subscriptionId and purchaseToken pair with the user's session token. Any response
     * clears the stored token, while a network failure keeps it for the next restoreFromStorage.
     */
    private void verifySubscription(JSONObject json) {
        OkHttpClient client = new OkHttpClient.Builder().build();

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
        Request.Builder builder = new Request.Builder();
        builder.url("https://account.example/api/user/subscriptionValid/android");
        builder.addHeader("X-SNB-SESSION-TOKEN", Sugar.getUserToken());
        builder.post(body);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logDebug("Failed:" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                logDebug("Success" + response.toString());

                clearToken();
            }
        });
    }

    // 如果本地存储的状态与购买状态不一致，就以购买状态为准
    private void queryVerifiedSubscription() {
        // Skipped until a subscription has been recorded on this device, and also when no user
        // session exists, because the query is authenticated with the session token.
        if (!isPurchased())
            return;

        if (TextUtils.isEmpty(Sugar.getUserToken()))
            return;

        // Both subscription SKUs go in one comma-joined parameter, for example
        // nonogram.subscription.week,nonogram.subscription.monthly.
        String subs = TextUtils.join(",", subscriptionSkus());

        OkHttpClient client = new OkHttpClient.Builder().build();
        Request.Builder builder = new Request.Builder();
        builder.url("https://account.example/api/user/subscriptionQuery/android?subscription=" + subs);
        builder.addHeader("X-SNB-SESSION-TOKEN", Sugar.getUserToken());
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logDebug("Failed:" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    ResponseBody body = response.body();
                    if (body == null)
                        return;

                    String content = body.string();
                    logDebug("verify result:" + content);
                    JSONArray arr = new JSONArray(content);
                    if (arr.length() == 0)
                        return;

                    // With no active entry, only the first entry is marked expired; otherwise each
                    // active entry is marked not expired and inactive entries are left alone. For
                    // [{week, active false}, {monthly, active true}] only monthly changes, to not
                    // expired.
                    if (noneActive(arr)) {
                        JSONObject obj = arr.getJSONObject(0);
                        String subsId = obj.optString("subscriptionId");
                        listener.setSubscriptionExpired(subsId, true);
                    } else {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            if (obj.optBoolean("active")) {
                                String subsId = obj.optString("subscriptionId");
                                listener.setSubscriptionExpired(subsId, false);
                            }
                        }
                    }

                } catch (Exception e) {
                    // A body that is not a JSON array, or any other error, changes nothing.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true for an empty array as well, but the caller returns before reaching that case.
     */
    private boolean noneActive(JSONArray arr) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            if (obj.optBoolean("active")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the token and the purchased flag together. clearToken removes only the token, so the
     * flag remains and keeps queryVerifiedSubscription running on later launches.
     */
    private void saveToken(JSONObject json) {
        prefs().edit()
                .putString("token", json.toString())
                .putBoolean("purchased", true)
                .apply();
    }

    private void clearToken() {
        prefs().edit()
                .remove("token")
                .apply();
    }

    private JSONObject loadStoredToken() {
        String token = prefs().getString("token", null);
        if (token != null) {
            try {
                return new JSONObject(token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void restoreFromStorage() {
        JSONObject json = loadStoredToken();
        if (json != null) {
            verifySubscription(json);
        }
    }

    private boolean isPurchased() {
        return prefs().getBoolean("purchased", false);
    }

    private static void logDebug(String s) {
        // logging disabled
    }

    /**
     * Revenue is the store price converted from micros, so 4990000 becomes 4.99 in the given
     * currency, with the order id attached. Nothing is sent when details are not cached or the SKU
     * has no token.
     */
    private void reportAdjustRevenue(Purchase purchase) {
        String sku = purchase.getSku();
        SkuDetails details = findSkuDetails(sku);
        if (details == null)
            return;

        String token = skuToAdjustToken.get(sku);
        if (token == null)
            return;

        AdjustEvent event = new AdjustEvent(token);
        event.setRevenue(details.getPriceAmountMicros() * 1.0 / 1000000, details.getPriceCurrencyCode());
        event.setOrderId(purchase.getOrderId());
        Adjust.trackEvent(event);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();

        // An OK result with a null list falls into the failure branch and reports pendingSku as
        // failed with code 0.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            // An error that arrives when no flow is pending, or after pendingSku was cleared, is
            // not reported.
            if (pendingSku != null) {
                listener.notifyPayResult(pendingSku, false, result.getResponseCode());
                pendingSku = null;
            }
        }
    }

    /**
     * Replays purchases that the store still lists as owned.
     */
    private void handlePurchaseHistory(List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty())
            return;

        for (Purchase purchase : purchases) {
            logDebug("handle history purchase:" + purchase);
            // Acknowledged purchases do not go through handlePurchase again, so they send no
            // revenue event and no receipt upload.
            if (purchase.isAcknowledged()) { // already acknowledged
                if (isSubscription(purchase.getSku())) {
                    // A subscription is recorded again only when this device has no purchased flag
                    // yet, for example after app data was cleared; otherwise it is skipped without
                    // any notification.
                    if (isPurchased() == false) {
                        listener.notifyPayResult(purchase.getSku(), true, 0);
                        recordSubscription(purchase.getSku(), purchase.getPurchaseToken());
                    }
                    continue;
                } else if (isConsumable(purchase.getSku())) {
                    // An acknowledged consumable that is still owned is consumed so it can be
                    // bought again; success is notified below without waiting for the consume
                    // result.
                    ConsumeParams params = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.consumeAsync(params, (result, s) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            logDebug("consume " + purchase.getSku());
                        }
                    });
                }

                listener.notifyPayResult(purchase.getSku(), true, 0);
                continue;
            }

            // Unacknowledged purchases go through the normal purchase path.
            handlePurchase(purchase);
        }
    }

    /**
     * Runs only after a successful consume or acknowledge: sends revenue to analytics and queues
     * the receipt upload.
     */
    private void onPurchaseSucceeded(Purchase purchase) {
        reportAdjustRevenue(purchase);
        IapReporter.getInstance().reportPurchase(purchase.getSku(), purchase.getPurchaseToken());
    }

    private void handlePurchase(Purchase purchase) {
        logDebug("Handle purchase:" + purchase);

        // Consumables are consumed, which also acknowledges them, and other products are
        // acknowledged. Either way the activity hears of success only once the store confirms, and
        // a failed result produces no callback.
        if (isConsumable(purchase.getSku())) {
            // consume it
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.consumeAsync(params, (result, s) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.notifyPayResult(purchase.getSku(), true, 0);
                    onPurchaseSucceeded(purchase);
                }
            });
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, result -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.notifyPayResult(purchase.getSku(), true, 0);
                    onPurchaseSucceeded(purchase);

                    // Only subscriptions save a token for server verification.
                    if (isSubscription(purchase.getSku()))
                        recordSubscription(purchase.getSku(), purchase.getPurchaseToken());
                }
            });
        }
    }

    /**
     * Saves the pair before sending it, so restoreFromStorage can resend it if this post fails.
     */
    private void recordSubscription(String subscriptionId, String purchaseToken) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("subscriptionId", subscriptionId);
            obj.put("purchaseToken", purchaseToken);
        } catch (Exception e) {
        }

        saveToken(obj);
        verifySubscription(obj);
    }

    private List<String> subscriptionSkus() {
        return Arrays.asList("nonogram.subscription.week", "nonogram.subscription.monthly");
    }

    private void restorePurchases() {
        // queryPurchases answers synchronously from the billing client; in-app purchases are
        // replayed before subscriptions.
        handlePurchaseHistory(billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList());
        handlePurchaseHistory(billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());
    }

    @Override
    public void purchase(String sku) {
        if (isSubscription(sku)) {
            purchaseSubs(sku);
        } else {
            purchaseInapp(sku);
        }
    }

    @Override
    public String getPrice(String sku) {
        // Returns null until details for the SKU's type have loaded.
        SkuDetails details = findSkuDetails(sku);
        if (details == null)
            return null;
        return details.getPrice();
    }

    @Override
    public void queryPurchaseHistory() {
        // Reads only in-app history, so subscriptions are not restored here.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            if (purchases != null) {
                // 只查non consumable item，如有则解锁
                for (PurchaseHistoryRecord record : purchases) {
                    // Consumables are skipped, so only non-consumable SKUs found in history are
                    // reported as bought.
                    if (isConsumable(record.getSku())) {
                        continue;
                    }
                    listener.notifyPayResult(record.getSku(), true, 0);
                }
            }
            // Runs whether or not records came back, so the activity always gets a finish signal.
            listener.notifyIapRestoreFinish();
        });
    }
}
