/*
 * Holds the store catalogue as two SKU lists and classifies any SKU with static checks, while
 * subclasses supply purchasing, price lookup and the purchase history query. isSubscription
 * matches only the listed subscription SKUs, but isConsumable goes by suffix alone, so a new SKU
 * ending in .coin is consumed without any list edit.
 */
package app.iap.core;

import java.util.Arrays;

/**
 * The billing bridge that SugarActivity hands the game's purchase calls to, with the catalogue's
 * rules: which products are subscriptions and which are consumed after each purchase.
 */
public abstract class BillingBase {
    public static final String[] INAPP_SKUS = {
            "nonogram.ten.dollar.coin",
            "nonogram.one.dollar.coin",
            "nonogram.two.dollar.coin",
            "nonogram.three.dollar.coin",
            "nonogram.ten.dollar.gem",
            "nonogram.three.dollar.gem",
            "nonogram.five.dollar.gem",
            "nonogram.four.dollar.pack",
            "nonogram.remove.ads",
    };

    private static final String[] SUBSCRIPTION_SKUS = {
            "nonogram.subscription.week",
            "nonogram.subscription.monthly",
    };

    public static boolean isSubscription(String sku) {
        // A linear scan over the two entries; null, or an in-app SKU such as nonogram.remove.ads,
        // gives false.
        return Arrays.asList(SUBSCRIPTION_SKUS).contains(sku);
    }

    /**
     * Coins, gems and the pack are consumed; remove.ads and the subscriptions are kept.
     */
    public static boolean isConsumable(String sku) {
        // By the suffix rule nonogram.four.dollar.pack is consumed, nonogram.remove.ads and
        // nonogram.subscription.week are not, and null gives false instead of throwing.
        return sku != null && (sku.endsWith(".coin") || sku.endsWith(".gem") || sku.endsWith(".pack"));
    }

    public abstract void purchase(String sku);

    public abstract String getPrice(String sku);

    public abstract void queryPurchaseHistory();
}
