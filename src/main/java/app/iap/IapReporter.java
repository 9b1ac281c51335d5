/*
 * Queues signed purchase receipts for a verification server and keeps them in shared preferences
 * until a post gets a response. reportPurchase gathers device ids and the receipt, then waits for
 * the advertising id callback before it signs, stores and posts the payload. retryPendingRequests
 * posts everything still stored. The queue is one JSON array under the key "requests", shared by
 * every caller through the singleton, and entries are matched by their exact JSON text.
 */
package app.iap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnDeviceIdsRead;
import com.teltano.picross.PicrossApp;

import app.iap.core.BillingBase;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapReporter {
    private static IapReporter instance;

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    public static IapReporter getInstance() {
        if (instance == null)
            instance = new IapReporter();
        return instance;
    }

    private SharedPreferences prefs() {
        return PicrossApp.getInstance().getSharedPreferences("iap_reporter", Context.MODE_PRIVATE);
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset: 32
     * characters for the 16 digest bytes, or an empty string if MD5 is unavailable.
     */
    private static String md5(String s) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(s.getBytes());
            byte[] messageDigestMD5 = messageDigest.digest();
            StringBuilder stringBuffer = new StringBuilder();
            for (byte bytes : messageDigestMD5) {
                // Masking with 0xFF maps a signed byte to 0..255, so byte -1 gives "ff" and byte
                // 10 gives "a", which the loop below pads to "0a" so that every byte takes two
                // characters.
                String hex = Integer.toHexString(bytes & 0xFF);
                while (hex.length() < 2)
                    hex = "0" + hex;
                stringBuffer.append(hex);
            }
            return stringBuffer.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Starts a fresh array when nothing is stored or the stored text fails to parse; apply writes
     * in the background.
     */
    private void saveRequest(JSONObject json) {
        JSONArray arr = loadRequests();
        if (arr == null) {
            arr = new JSONArray();
        }
        arr.put(json);
        prefs().edit()
                .putString("requests",  arr.toString())
                .apply();
    }

    /**
     * Returns null both when no queue is stored and when the stored text is not a valid array.
     */
    private JSONArray loadRequests() {
        String data = prefs().getString("requests", null);
        if (data != null) {
            try {
                return new JSONArray(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Drops every entry whose serialized text equals this object's, so duplicates go together;
     * when nothing remains the key is removed rather than left as an empty array.
     */
    private void removeRequest(JSONObject json) {
        JSONArray arr = loadRequests();
        if (arr == null)
            return;

        JSONArray newarr = new JSONArray();
        try {
            String s = json.toString();

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String val = obj.toString();
                if (s.equals(val) == false)
                    newarr.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (newarr.length() > 0) {
            prefs().edit()
                    .putString("requests", newarr.toString())
                    .apply();
        } else {
            prefs().edit()
                    .remove("requests")
                    .apply();
        }
    }

    /**
     * Each post that gets a response removes its entry, so entries stay queued until some attempt
     * reaches the server.
     */
    public void retryPendingRequests() {
        JSONArray arr = loadRequests();
        if (arr == null)
            return;

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject json = arr.getJSONObject(i);
                sendVerification(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendVerification(JSONObject json) {
        OkHttpClient client = new OkHttpClient.Builder().build();

        String url;
        // The product_id field decides the endpoint, with subscriptions and one-off products going
        // to different paths.
        if (BillingBase.isSubscription(json.optString("product_id")))
            url = "https://receipts.example/adjust/andrsubscribeadjust";
        else
            url = "https://receipts.example/adjust/andriapadjust";
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.post(body);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logDebug("Failed:" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any response, whatever its status code, counts as delivered and removes the
                // request; only a network failure leaves it queued for retryPendingRequests.
                logDebug("Success" + response.toString());

                removeRequest(json);
            }
        });
    }

    private static void logDebug(String s) {
        // logging disabled
    }

    /**
     * The digest covers seven fields joined in a fixed order plus a constant suffix, so the
     * receiving side must join them the same way. getString throws if any field is absent, which
     * stops reportPurchase before the request is stored.
     */
    private void signPayload(JSONObject json) throws JSONException {
        String sign = json.getString("adid") + json.getString("android_id")
                + json.getString("gps_adid") + json.getString("product_id")
                + json.getString("purchase_date") + json.getString("receipt")
                + json.getString("packagename")
                + "YOUR_SIGNING_SALT";
        sign = md5(sign);
        json.put("md5", sign);
    }

    /**
     * Fills the fixed fields at once, but signing, storing and sending wait for the advertising id
     * callback because the signature includes gps_adid.
     */
    @SuppressLint("HardwareIds")
    public void reportPurchase(final String productId, final String receipt) {
        Context ctx = PicrossApp.getInstance();
        final JSONObject json = new JSONObject();
        try {
            json.put("purchase_date", (System.currentTimeMillis()) + "");
            json.put("packagename", ctx.getPackageName());
            json.put("product_id", productId);
            json.put("receipt", receipt);
            json.put("adid", Adjust.getAdid());
            json.put("android_id", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (JSONException ignored) {}
        Adjust.getGoogleAdId(PicrossApp.getInstance(), new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String gpsAdid) {
                try {
                    json.put("gps_adid", gpsAdid);

                    // Signing comes before saving so the stored copy carries the md5 field, and
                    // saving comes before sending so a lost post can be retried and removeRequest
                    // can match the same serialized text.
                    signPayload(json);

                    saveRequest(json);

                    sendVerification(json);

                } catch (JSONException e) {
                }
            }
        });
    }

}
