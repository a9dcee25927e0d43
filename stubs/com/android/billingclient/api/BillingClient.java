// Stand-in for Google Play Billing (the billing service is not part of this build).
// By default the service answers BILLING_UNAVAILABLE when a connection is set up, so no product
// can be bought and nothing is ever owned: the app stays unpaid. Only a test's own call to
// setTestState changes that. Every answer arrives on the main thread, as from the real service.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    private static final String UNAVAILABLE = "Google Play Billing is not part of this build";

    private static volatile int setupResponseCode = BillingResponseCode.BILLING_UNAVAILABLE;
    private static volatile List<Purchase> ownedPurchases = Collections.emptyList();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only. setupCode is the answer to startConnection (BILLING_UNAVAILABLE by default);
     * with OK the queries answer OK, owned purchases are the given ones, and the purchase flow
     * answers OK with them when they hold the product, else ITEM_UNAVAILABLE.
     */
    public static void setTestState(int setupCode, List<Purchase> owned) {
        setupResponseCode = setupCode;
        ownedPurchases = owned != null ? new ArrayList<>(owned) : Collections.<Purchase>emptyList();
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored in this stub; Play Billing's build throws when it is null.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The params are ignored, and build never checks that this was called, unlike Play
         * Billing, whose build throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : UNAVAILABLE);
    }

    private int readyCode() {
        return connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    /**
     * This stub only ever calls onBillingSetupFinished; it never calls
     * onBillingServiceDisconnected, which Play Billing calls when the service connection drops.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        final int code = setupResponseCode;
        connected = code == BillingResponseCode.OK;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(code));
            }
        });
    }

    public void endConnection() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final int code = readyCode();
        final List<Purchase> owned = code == BillingResponseCode.OK
                ? new ArrayList<>(ownedPurchases) : new ArrayList<Purchase>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result(code), owned);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener responseListener) {
        final int code = readyCode();
        final List<ProductDetails> details = new ArrayList<>();
        if (code == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : params.products) {
                details.add(new ProductDetails(product.productId));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(result(code), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = readyCode();
        if (code != BillingResponseCode.OK) {
            return result(code);
        }
        final List<Purchase> bought = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParams) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.getProducts().contains(item.productDetails.getProductId())) {
                    bought.add(purchase);
                }
            }
        }
        final int answer = bought.isEmpty() ? BillingResponseCode.ITEM_UNAVAILABLE : BillingResponseCode.OK;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result(answer), answer == BillingResponseCode.OK ? bought : null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener responseListener) {
        final int code = readyCode();
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result(code));
            }
        });
    }
}
