/*
 * Checks billing through the Sugar bridge and PurchaseManager, with products, flow results,
 * history and owned purchases set on Store. Consumables are consumed and other products
 * acknowledged. Subscriptions are recorded in the "iap" preferences and checked with the account
 * server. Every purchase is reported to the game servers as an MD5-signed JSON body, kept in the
 * "iap_reporter" preferences until it is sent. Tests use idle for results on the main thread and
 * await for reports and preference changes made on other threads.
 */
package com.teltano.picross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.Store;
import com.teltano.sugar.ShadowSugar;
import com.teltano.sugar.Sugar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import app.iap.PurchaseManager;
import servers.example.GameServers;

public class PurchaseTest extends AppTestBase {
    private static final String COIN = "nonogram.one.dollar.coin";
    private static final String NO_ADS = "nonogram.remove.ads";
    private static final String WEEK = "nonogram.subscription.week";

    @Before
    public void catalogueAndIds() {
        Store.addProduct(SkuType.INAPP, COIN, "$0.99", 990000, "USD");
        Store.addProduct(SkuType.INAPP, NO_ADS, "$2.99", 2990000, "USD");
        Store.addProduct(SkuType.SUBS, WEEK, "$1.99", 1990000, "USD");
        Adjust.setIds("adid-1", "gps-1");
        // The Adjust ids and ANDROID_ID feed the report signature checked in the first test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
    }

    private static SharedPreferences prefs(String name) {
        return PicrossApp.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Waits for the first POST to the path, then parses the JSON from the first '{' of the
     * recorded line, which starts with the request line.
     */
    private static JSONObject awaitReport(String path) throws Exception {
        await(() -> GameServers.received().stream().anyMatch(line -> line.startsWith("POST " + path)));
        String line = GameServers.received().stream().filter(l -> l.startsWith("POST " + path)).findFirst().get();
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    @Test
    public void payConsumesAConsumableAndReportsIt() throws Exception {
        launch();
        Store.setNextFlowResult(BillingResponseCode.OK);
        Sugar.pay(COIN);
        idle();
        assertEquals("[onPayResult(" + COIN + ", true, 0)]", ShadowSugar.calls.toString());
        // The consumable was consumed, so nothing stays owned.
        assertTrue(Store.ownedSkus().isEmpty());
        assertTrue(log("Adjust").stream().anyMatch(line -> line.startsWith("event token=YOUR_ADJUST_EVENT_TOKEN_2 revenue=0.99 USD order=GPA.")));

        JSONObject report = awaitReport("/adjust/andriapadjust");
        // The signature is MD5 over adid, android id, gps id, product, purchase date, receipt,
        // package and salt, joined in that order. It is printed as 32 lowercase hex digits,
        // zero-padded.
        String signed = "adid-1android-1gps-1" + COIN + report.getString("purchase_date") + report.getString("receipt")
                + "nonogram.logicpuzzles.picturecross.pixel" + "YOUR_SIGNING_SALT";
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes())));
        assertEquals(md5, report.getString("md5"));
        // Once the report is sent, the pending request list is removed from the preferences.
        await(() -> !prefs("iap_reporter").contains("requests"));
    }

    @Test
    public void payAcknowledgesOthersAndFailsWithTheStoresCode() throws Exception {
        launch();
        Store.setNextFlowResult(BillingResponseCode.OK);
        Sugar.pay(NO_ADS);
        // COIN is asked for while the NO_ADS flow is still pending, before idle. The assertion
        // below shows it fails with code 1.
        Sugar.pay(COIN);
        // The store's code is passed through as the result, here 6.
        Store.setNextFlowResult(6);
        idle();
        Sugar.pay(COIN);
        Sugar.pay("nonogram.unknown");
        idle();
        // Results arrive by different paths, so they are sorted and only the set is compared.
        ShadowSugar.calls.sort(null);
        assertEquals("[onPayResult(" + COIN + ", false, 1), onPayResult(" + COIN + ", false, 6), onPayResult("
                + NO_ADS + ", true, 0), onPayResult(nonogram.unknown, false, -1)]", ShadowSugar.calls.toString());
        // The non-consumable stays owned and is acknowledged.
        assertEquals(Collections.singletonList(NO_ADS + " acknowledged"), Store.ownedSkus());
    }

    @Test
    public void subscriptionIsRecordedVerifiedAndReportedToItsUrl() throws Exception {
        // With a user token set, the subscription is also sent to the account server's
        // subscriptionValid path.
        ShadowSugar.userToken = "user-1";
        launch();
        Store.setNextFlowResult(BillingResponseCode.OK);
        Sugar.pay(WEEK);
        idle();
        assertEquals("[onPayResult(" + WEEK + ", true, 0)]", ShadowSugar.calls.toString());
        assertEquals(WEEK, awaitReport("/api/user/subscriptionValid/android").getString("subscriptionId"));
        assertEquals(WEEK, awaitReport("/adjust/andrsubscribeadjust").getString("product_id"));
        // The pending "token" entry is cleared after it is sent, while "purchased" stays true.
        await(() -> !prefs("iap").contains("token"));
        assertTrue(prefs("iap").getBoolean("purchased", false));
    }

    @Test
    public void getPriceAnswersOnceTheStoreHas() {
        PurchaseManager billing = new PurchaseManager(launch());
        // The price query finishes on the main looper: null before idle, the formatted price
        // after.
        assertNull(billing.getPrice(COIN));
        idle();
        assertEquals("$0.99", billing.getPrice(COIN));
        assertEquals("$1.99", Sugar.getPrice(WEEK));
        assertNull(Sugar.getPrice("nonogram.unknown"));
    }

    @Test
    public void restoreReportsNonConsumablesFromHistoryThenFinishes() {
        Store.addHistory(SkuType.INAPP, COIN);
        Store.addHistory(SkuType.INAPP, NO_ADS);
        launch();
        Sugar.restorePurchase();
        idle();
        // History holds both products, but restore reports only NO_ADS, then onIapRestoreFinish.
        assertEquals("[onPayResult(" + NO_ADS + ", true, 0), onIapRestoreFinish()]", ShadowSugar.calls.toString());
    }

    @Test
    public void withoutBillingBridgePayFailsAndRestoreOnlyFinishes() {
        // A non-root instance has no billing, so pay fails with -1 and restore only finishes.
        ActivityController<MainActivity> nonRoot = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(nonRoot.get()).setIsTaskRoot(false);
        nonRoot.setup().windowFocusChanged(true);
        assertFalse(Sugar.isIapEnabled());
        assertNull(Sugar.getPrice(COIN));
        Sugar.pay(COIN);
        Sugar.restorePurchase();
        idle();
        assertEquals("[onPayResult(" + COIN + ", false, -1), onIapRestoreFinish()]", ShadowSugar.calls.toString());
    }

    @Test
    public void startUpRestoreHandlesOwnedPurchasesAndRecordsASubscriptionOnce() {
        Store.addOwned(SkuType.INAPP, NO_ADS, false);
        Store.addOwned(SkuType.INAPP, COIN, true);
        Store.addOwned(SkuType.SUBS, WEEK, true);
        MainActivity activity = launch();
        // Start-up restore runs 3000 ms after launch: nothing at 2900, all three purchases at
        // 3000.
        pass(2900);
        assertTrue(ShadowSugar.calls.isEmpty());
        pass(100);
        assertEquals(3, ShadowSugar.calls.size());
        assertTrue(ShadowSugar.calls.containsAll(Arrays.asList("onPayResult(" + NO_ADS + ", true, 0)",
                "onPayResult(" + COIN + ", true, 0)", "onPayResult(" + WEEK + ", true, 0)")));
        // The owned consumable is consumed. NO_ADS and WEEK remain, both acknowledged.
        assertEquals(Arrays.asList(NO_ADS + " acknowledged", WEEK + " acknowledged"), Store.ownedSkus());
        assertTrue(prefs("iap").getBoolean("purchased", false));

        // A second PurchaseManager runs the restore again after 3000 ms. It adds one call, not for
        // WEEK, so the subscription is recorded once.
        new PurchaseManager(activity);
        pass(3000);
        assertEquals(4, ShadowSugar.calls.size());
        assertFalse(ShadowSugar.calls.get(3).contains(WEEK));
    }

    @Test
    public void accountServerAnswersSetSubscriptionExpiry() {
        ShadowSugar.userToken = "user-1";
        // With "purchased" true and no stored token, the account server's answer marks WEEK
        // expired.
        prefs("iap").edit().putBoolean("purchased", true).commit();
        MainActivity activity = launch();
        awaitCall("setSubscriptionExpired(" + WEEK + ", true)");

        // A stored token is sent and removed by the next PurchaseManager. A further one then gets
        // "not expired" for WEEK.
        prefs("iap").edit().putString("token", "{\"subscriptionId\":\"" + WEEK + "\",\"purchaseToken\":\"t1\"}").commit();
        new PurchaseManager(activity);
        await(() -> !prefs("iap").contains("token"));
        new PurchaseManager(activity);
        awaitCall("setSubscriptionExpired(" + WEEK + ", false)");
    }

    @Test
    public void reportIsKeptWhenTheSendFailsAndResentAtStart() throws Exception {
        launch();
        String proxy = System.getProperty("https.proxyHost");
        // With the proxy property cleared, the report cannot reach the game servers and stays
        // queued. The sleep checks it is not dropped soon after.
        System.clearProperty("https.proxyHost");
        try {
            Store.setNextFlowResult(BillingResponseCode.OK);
            Sugar.pay(NO_ADS);
            idle();
            await(() -> prefs("iap_reporter").contains("requests"));
            Thread.sleep(300);
            assertTrue(prefs("iap_reporter").contains("requests"));
        } finally {
            // Restored in finally so later steps and tests still reach the servers.
            System.setProperty("https.proxyHost", proxy);
        }
        // Closing and relaunching sends the kept report at start, after which the queue is
        // emptied.
        closeApp();
        launch();
        assertEquals(NO_ADS, awaitReport("/adjust/andriapadjust").getString("product_id"));
        await(() -> !prefs("iap_reporter").contains("requests"));
    }
}
