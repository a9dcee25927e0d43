// Stand-in for Google Play Billing (the billing service is not part of this build).
// A purchase is its JSON record and the store's signature of it. The stand-in store holds none;
// only a test builds purchases (see BillingClient.setTestState). JSON fields read here:
// "productIds" (array) or "productId", "purchaseToken", "orderId", "purchaseTime",
// "purchaseState" (1 purchased, 2 pending; purchased when absent) and "acknowledged".
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /** The order id. */
    public String a() {
        return json.optString("orderId");
    }

    /** The purchase time in milliseconds. */
    public long e() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        // This stub returns the raw field; Play Billing maps a stored 4 to PENDING and every other
        // value to PURCHASED, so a record written with 2 reads as purchased there.
        return json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
