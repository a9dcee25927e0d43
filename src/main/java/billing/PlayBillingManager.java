/*
 * Connects to the Play billing service, checks which in-app products the user owns, and starts
 * purchase flows, storing each verified purchase as a license record. The constructor builds the
 * BillingClient and queries purchases once connected, and onResume queries them again after a
 * successful setup. requestBillingLicense goes through runWhenConnected to queryProductDetails,
 * whose matching ProductDetails is handed to launchPurchaseFlow, and the store's answer comes back
 * through onPurchasesUpdated. Both purchase callbacks check signatures with getPublicKey and
 * PurchaseSignatureVerifier, acknowledge the purchase and write records to LicenseStore. The
 * serviceConnected and setupResponseCode fields hold the connection state these paths share, and
 * onDestroy ends the connection and nulls the client.
 */
package billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.activity2.BaseActivity;
import app.activity2.LifecycleDelegate;

import app.media.DeviceInfo;

import licensing.LicenseStore;
import licensing.StringCipher;

import lib.widget.ErrorReporter;

import log.Log2;

import util.ResourceUtils;

import services.Analytics;

/**
 * Serves as a lifecycle delegate of one BaseActivity and as the listener for both purchase queries
 * and purchase updates, so every purchase result reaches this instance.
 */
public class PlayBillingManager extends LifecycleDelegate implements PurchasesResponseListener, PurchasesUpdatedListener {
    /**
     * Null when building failed or after onDestroy, so methods and callbacks check it before use.
     */
    private BillingClient billingClient;
    /**
     * Set true on a successful setup and false on disconnect; runWhenConnected reads it to decide
     * whether to reconnect first.
     */
    private boolean serviceConnected;
    /**
     * Result of the last finished setup; -1 means none has finished, so onResume skips the
     * purchase query until a setup reports OK.
     */
    private int setupResponseCode = -1;
    /**
     * Set just before queryPurchasesAsync so the response handler can log the elapsed
     * milliseconds.
     */
    private long queryStartTime = 0;

    /**
     * Static, so it is looked up once and shared by later instances; it falls back to "unknown"
     * when the manifest meta-data entry is missing.
     */
    private static String libraryVersion;

    /**
     * Passed with buildKeyPart() to StringCipher.decrypt in getPublicKey.
     */
    private static final byte[] encryptedKey = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public PlayBillingManager(BaseActivity activity) {
        super(activity);

        if (libraryVersion == null) {
            // The lookup result is assigned inside the condition and replaced with "unknown" only
            // when it is null.
            if ((libraryVersion = DeviceInfo.getMetaDataString(activity,
                    "com.google.android.play.billingclient.version")) == null) {
                libraryVersion = "unknown";
            }
        }

        Log2.debug(getTag(), "BLC: start v2: " + libraryVersion);

        // Builder failures are caught as Throwable, so a device without a working billing library
        // leaves billingClient null instead of crashing the activity.
        try {
            billingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().b().build())
                    .setListener(this)
                    .build();
        } catch (Throwable t) {
            Log2.exception(t);
            billingClient = null;
        }

        if (billingClient != null) {
            // The first connection triggers a purchase query right away, so stored licenses are
            // refreshed at startup.
            startServiceConnection(new BillingCallback() {
                @Override
                public void onReady() {
                    queryPurchases2();
                }
            });
        } else {
            Log2.debug(getTag(), "BLC: initializing BillingClient failed");
        }
    }

    /**
     * Passed to the connection paths; onReady runs once setup succeeds, and onSetupFailed, empty
     * unless overridden, gets the failing response code.
     */
    private static abstract class BillingCallback {
        public abstract void onReady();

        public void onSetupFailed(int resultCode) {}
    }

    /**
     * Runs the callback at once when connected; otherwise it starts a new connection and
     * onBillingSetupFinished invokes the callback, and with a null client neither method of the
     * callback runs.
     */
    private void runWhenConnected(final BillingCallback billingCallback) {
        if (serviceConnected) {
            billingCallback.onReady();
        } else {
            startServiceConnection(billingCallback);
        }
    }

    /**
     * Joins the purchase's product ids with commas for log lines, e.g. ids "a" and "b" give "a,b";
     * an empty list gives "".
     */
    private String joinProductIds(Purchase purchase) {
        String ids = "";
        for (String id : purchase.getProducts()) {
            if (ids.length() > 0) {
                ids += ",";
            }
            ids += id;
        }
        return ids;
    }

    /**
     * Decrypts the verification key on each call; on any exception it returns "", which
     * verifyPurchase treats as missing data, so every purchase is rejected.
     */
    private static String getPublicKey() {
        try {
            return StringCipher.decrypt(encryptedKey, buildKeyPart(),
                    "zUR7u0oqbQiPEi60/MxHLXnUwwr5Ly9XZUB+Pyg+LS0YQ0Pbc/JauVptj9CRLA8SMWuDVg2AgfF546T6gwGLR1IC8ttaukRrxvWQjoPu73KCFrHkKzatf0EoGPGML6C2kvspRmnsNw9vc8UG2a20s+nU/LuLdqA/1Z/8bhtxGxxKirMrONr8bbWyolP/pabrhw5BcFI8ZnocQmw7ZIWlp0bucdGjMJ9Q+wbsigeXGRqVq7OZNfbtogv9bxULDnAcleVBV6jMwlv3AcP18eztKU8FWmQNDc+cb1Y1CNIzGokDql3uPeiheayv10ZRiEXImJvLFAJq0/vZnJjEVhmY8wObnCWwmRNIactMpoLsdBpB0o1ohXhCF11dPnZCZ9PWPq2aIHG4h57jC/6YTT3C2Gek6eN0W9pXnP2Ak5VoOxJ7s69H8ADKbXQYQTHc6kr+Op0tnljRA/Be2qcy0UpfmagFqFOdVSAZzmFu/m9LT2xit7Repi1k07okErdhcr+GXoCpde710/i7gtU4eKDlB7ujigMFwEVVox0FXm1fOSc=");
        } catch (Exception e) {
            Log2.exception(e);
            return "";
        }
    }

    /**
     * Yields the second argument to StringCipher.decrypt; the array is created anew on each call,
     * so the in-place XOR never runs twice over the same bytes.
     */
    private static String buildKeyPart() {
        final byte[] parts = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0,
        };
        // Each byte is stored XOR-ed with its index
        for (int i = 0; i < parts.length; ++i) {
            // XOR with the index is its own inverse, e.g. a stored byte 0x07 at index 2 comes back
            // as 0x05.
            parts[i] ^= (byte) i;
        }
        return new String(parts, StandardCharsets.UTF_8);
    }

    /**
     * Builds "#<code>: <text>", e.g. USER_CANCELED gives "#1: User Canceled"; a code not listed
     * gives "#<code>: Unknown".
     */
    private String responseCodeToMessage(int responseCode) {
        String errMsg = "#" + responseCode + ": ";
        switch (responseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                errMsg += "Billing Unavailable";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                errMsg += "Developer Error";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                errMsg += "Error";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Only the already-owned text comes from string resource 776, and only while an
                // activity is attached; otherwise the English fallback is used.
                errMsg += getActivity() != null ?
                        ResourceUtils.getString(getActivity(), 776) : "Item Already Owned";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                errMsg += "Item Unavailable";
                break;
            case BillingClient.BillingResponseCode.OK:
                errMsg += "OK";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                errMsg += "Item Not Owned";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errMsg += "User Canceled";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errMsg += "Feature Not Supported";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errMsg += "Service Disconnected";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                errMsg += "Service Unavailable";
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                errMsg += "Network Error";
                break;
            default:
                errMsg += "Unknown";
        }

        return errMsg;
    }

    /**
     * Reached from the product details response; it reconnects when needed and reports a failed
     * setup through showSetupError2.
     */
    private void launchPurchaseFlow(final ProductDetails productDetails) {
        Log2.debug(getTag(), "BLC: launchBillingFlow(): productDetails.productId=" + productDetails.getProductId());

        if (billingClient == null) {
            Log2.debug(getTag(), "BLC: launchBillingFlow(): mBillingClient == null");
            return;
        }

        runWhenConnected(new BillingCallback() {
            @Override
            public void onSetupFailed(int resultCode) {
                showSetupError2(resultCode);
            }

            @Override
            public void onReady() {
                // Checked again inside the callback, since a reconnect can finish after onDestroy
                // cleared the client or after the activity is gone.
                if (billingClient == null) {
                    Log2.debug(getTag(), "BLC: launchBillingFlow(): request: mBillingClient == null");
                    return;
                }
                if (getActivity() == null) {
                    Log2.debug(getTag(), "BLC: launchBillingFlow(): getActivity() == null");
                    return;
                }

                Log2.debug(getTag(), "BLC: Launching in-app purchase flow");

                BillingFlowParams.ProductDetailsParams productParam =
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
                BillingFlowParams flowParam = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productParam))
                        .build();
                // This result only says whether the flow started; the purchase outcome comes later
                // in onPurchasesUpdated, and a non-OK start is only logged, not shown to the user.
                final BillingResult result =
                        billingClient.launchBillingFlow(getActivity(), flowParam);
                final int responseCode = result.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Log2.debug(getTag(), "BLC: launchBillingFlow(): responseCode=" + responseCode);
                }
            }
        });
    }

    /**
     * Queries owned in-app purchases through runWhenConnected; the answer comes to
     * onQueryPurchasesResponse because this instance is passed as the listener.
     */
    private void queryPurchases2() {
        runWhenConnected(new BillingCallback() {
            @Override
            public void onReady() {
                Log2.debug(getTag(), "BLC: queryPurchases(): start");

                if (billingClient == null) {
                    Log2.debug(getTag(), "BLC: queryPurchases(): mBillingClient == null");
                    return;
                }
                if (getActivity() == null) {
                    Log2.debug(getTag(), "BLC: queryPurchases(): getActivity() == null");
                    return;
                }

                try {
                    // Stamped right before the async call, so the logged time covers only the
                    // query itself.
                    queryStartTime = System.currentTimeMillis();
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType("inapp")
                            .build();
                    billingClient.queryPurchasesAsync(params, PlayBillingManager.this);
                } catch (Throwable t) {
                    Log2.exception(t);
                }
            }
        });
    }

    /**
     * Asks for the details of one in-app product and launches the purchase flow for the first
     * entry whose id matches; an OK answer without a match shows nothing.
     */
    private void queryProductDetails(final String productId) {
        Log2.debug(getTag(), "BLC: queryProductDetailsAsync()");

        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("inapp")
                .build();

        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(product))
                        .build();

        // billingClient is used without a null check here, since the only caller runs this from
        // onReady after checking it.
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result,
                                                 List<ProductDetails> productDetailsList) {
                final int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails productDetails : productDetailsList) {
                        if (productId.equals(productDetails.getProductId())) {
                            launchPurchaseFlow(productDetails);
                            return;
                        }
                    }
                } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    // Billing API version is not supported for the type requested.
                    showErrorById(775, "iap-google-play-unsupported");
                    // This event is logged only while an activity is attached, in addition to the
                    // event that showErrorById logs.
                    final BaseActivity activity = getActivity();
                    if (activity != null) {
                        Analytics.logEvent(activity, "billing-flow-v4");
                    }
                } else {
                    // Any other code is shown to the user as responseCodeToMessage text.
                    showError(responseCodeToMessage(responseCode));
                }
            }
        });
    }

    /**
     * Returns early when the client is gone; BILLING_UNAVAILABLE shows the unsupported message
     * with its analytics event, and any other code shows the formatted code text.
     */
    private void showSetupError2(int resultCode) {
        if (billingClient == null) {
            Log2.debug(getTag(), "BLC: showSetupError(): mBillingClient == null");
            return;
        }

        if (resultCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            // The user's device doesn't support in-app billing.
            showErrorById(775, "iap-google-play-unsupported");
        } else {
            showError(responseCodeToMessage(resultCode));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Queries again only after a setup has succeeded; a failed or unfinished setup does not
        // start a reconnect from here.
        if (billingClient != null && setupResponseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchases2();
        } else {
            Log2.debug(getTag(), "BLC: onResume(): billing service not connected");
        }
    }

    /**
     * Starts an asynchronous connection; the callback's onReady or onSetupFailed runs from
     * onBillingSetupFinished, or onSetupFailed(SERVICE_UNAVAILABLE) runs at once when
     * startConnection throws.
     */
    private void startServiceConnection(final BillingCallback billingCallback) {
        if (billingClient == null) {
            Log2.debug(getTag(), "BLC: startServiceConnection: mBillingClient == null");
            return;
        }

        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    final int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        serviceConnected = true;
                        // Stored so onResume can tell that setup succeeded.
                        setupResponseCode = responseCode;

                        // The billing client is ready.
                        Log2.debug(getTag(), "BLC: In-app billing setup successful");

                        if (billingCallback != null) {
                            billingCallback.onReady();
                        }
                    } else {
                        // The failing code is kept, so onResume's check stays false until a later
                        // setup succeeds.
                        setupResponseCode = responseCode;

                        // Oh noes, there was a problem.
                        Log2.debug(getTag(), "BLC: In-app billing setup failed: " + responseCode);

                        if (billingCallback != null) {
                            billingCallback.onSetupFailed(responseCode);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only the flag is cleared here; the next call through runWhenConnected sees
                    // false and reconnects.
                    serviceConnected = false;
                    // Try to restart the connection on the next request
                    // to Google Play by calling the startConnection()
                    // method.
                }
            });
        } catch (Throwable t) {
            Log2.exception(t);
            Log2.debug(getTag(), "BLC: startServiceConnection: connect failed");
            if (billingCallback != null) {
                billingCallback.onSetupFailed(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            }
        }
    }

    /**
     * Any exception from key decoding or verification counts as invalid, so callers get only true
     * or false.
     */
    private boolean isPurchaseValid(String publicKey, String signedData, String signature) {
        final boolean isValid;

        try {
            isValid = PurchaseSignatureVerifier.verifyPurchase(publicKey, signedData, signature);
        } catch (Exception e) {
            Log2.error(getTag(), "BLC: Got an exception trying to validate a purchase: " + e);
            return false;
        }

        return isValid;
    }

    /**
     * Does nothing when no activity is attached.
     */
    private void showError(String message) {
        BaseActivity activity = getActivity();
        if (activity != null) {
            ErrorReporter.showErrorText(activity, message);
        }
    }

    /**
     * Shows the message with the given string id and logs the event name.
     */
    private void showErrorById(int resId, String event) {
        BaseActivity activity = getActivity();
        if (activity != null) {
            ErrorReporter.showError(activity, resId);
            Analytics.logEvent(activity, event);
        }
    }

    /**
     * Lets the attached activity react to the changed licenses; does nothing without one.
     */
    private void notifyLicensesChanged() {
        BaseActivity activity = getActivity();
        if (activity != null) {
            activity.dispatchBillingStateChange();
        }
    }

    /**
     * Already acknowledged purchases are skipped, and the response is only logged, so a later
     * purchase query calls this again while the purchase still reports unacknowledged.
     */
    private void acknowledgePurchase2(final Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            Log2.debug(getTag(), "BLC: acknowledgePurchase(): productId=" + joinProductIds(purchase));
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    Log2.debug(getTag(), "BLC: acknowledgePurchase(): productId=" + joinProductIds(purchase) +
                            ",responseCode=" + result.getResponseCode() + ",debugMessage=" + result.getDebugMessage());
                }
            });
        }
    }

    /**
     * Record format is "#2|<token>|<a()>|<e()>", e.g. token "t1" gives a record starting "#2|t1|";
     * the same record is stored under every product id of the purchase.
     */
    private String buildPurchaseRecord(Purchase purchase) {
        return "#2" + "|" + purchase.getPurchaseToken() + "|" + purchase.a() + "|" + purchase.e();
    }

    /**
     * Refreshes all licenses: each verified PURCHASED item goes into a new map handed to
     * LicenseStore.updateLicenses, and a true result triggers notifyLicensesChanged; pending and
     * badly signed purchases stay out of the map.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult,
                                         List<Purchase> purchases) {
        Log2.debug(getTag(), "BLC: queryPurchases(): elapsed time: " + (System.currentTimeMillis() - queryStartTime) + "ms");

        try {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log2.debug(getTag(), "BLC: purchases.size(): " + purchases.size());
                // Decrypted once per response rather than once per purchase.
                String publicKey = getPublicKey();

                Map<String, String> licenses = new HashMap<>();

                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (isPurchaseValid(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                            Log2.debug(getTag(), "BLC: ProductId(Owned): " + joinProductIds(purchase) +
                                    ",isAcknowledged=" + purchase.isAcknowledged());
                            acknowledgePurchase2(purchase);
                            String record = buildPurchaseRecord(purchase);
                            for (String productId : purchase.getProducts()) {
                                // A purchase covering two products adds two entries sharing one
                                // record; a later purchase naming the same product id replaces the
                                // earlier entry.
                                licenses.put(productId, record);
                            }
                        } else {
                            Log2.debug(getTag(), "BLC: Got a purchase: " + purchase +
                                    "; but signature is bad. Skipping...");
                        }
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        Log2.debug(getTag(), "BLC: ProductId(Pending): " + joinProductIds(purchase));
                    }
                }

                // Update entitlements
                if (LicenseStore.updateLicenses(getActivity(), licenses)) {
                    notifyLicensesChanged();
                }
            } else {
                // An error response leaves stored licenses untouched, as no update call is made.
                Log2.warn(getTag(), "BLC: onQueryPurchasesResponse() got an error response code: " +
                        billingResult.getResponseCode());
            }
        } catch (Throwable t) {
            // Any failure, including one from LicenseStore, is logged and swallowed, so the
            // billing callback never throws.
            Log2.exception(t);
        }
    }

    /**
     * Handles the result of a launched purchase flow; unlike the query path it writes each
     * verified license with putLicense and does not call notifyLicensesChanged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();

        if (billingClient == null) {
            Log2.debug(getTag(), "BLC: onPurchasesUpdated(): mBillingClient == null");
            return;
        }
        if (getActivity() == null) {
            Log2.debug(getTag(), "BLC: onPurchasesUpdated(): getActivity() == null");
            return;
        }

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // An OK result can carry a null list, which is ignored.
            if (purchases == null) {
                Log2.debug(getTag(), "BLC: purchases is null");
                return;
            }

            Log2.debug(getTag(), "BLC: purchases.size(): " + purchases.size());
            String publicKey = getPublicKey();

            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (isPurchaseValid(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                        Log2.debug(getTag(), "BLC: ProductId(Owned): " + joinProductIds(purchase) +
                                ",isAcknowledged=" + purchase.isAcknowledged());
                        acknowledgePurchase2(purchase);
                        String record = buildPurchaseRecord(purchase);
                        for (String productId : purchase.getProducts()) {
                            // Each product id of the purchase gets the same record.
                            LicenseStore.putLicense(getActivity(), productId, record);
                        }
                    } else {
                        Log2.debug(getTag(), "BLC: Got a purchase: " + purchase +
                                "; but signature is bad. Skipping...");
                        showError(responseCodeToMessage(responseCode));
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    Log2.debug(getTag(), "BLC: ProductId(Pending): " + joinProductIds(purchase));
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log2.debug(getTag(), "BLC: onPurchasesUpdated() - user canceled the purchase flow - skipping");
            showError(responseCodeToMessage(responseCode));
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already owned item is only logged; no error is shown.
            Log2.debug(getTag(), "BLC: onPurchasesUpdated() - ITEM_ALREADY_OWNED");
        } else {
            // Handle any other error codes.
            Log2.warn(getTag(), "BLC: onPurchasesUpdated() got unknown responseCode: " + responseCode);
            showError(responseCodeToMessage(responseCode));
        }
    }

    /**
     * Starts buying a product: with no client it shows the unsupported message; otherwise it
     * connects when needed and queries product details, which lead to launchPurchaseFlow.
     */
    @Override
    public void requestBillingLicense(final String productId) {
        Log2.debug(getTag(), "BLC: requestBillingLicense(): productId=" + productId);

        if (billingClient == null) {
            Log2.debug(getTag(), "BLC: requestBillingLicense(): mBillingClient == null");
            showErrorById(775, "iap-google-play-unsupported");
            return;
        }

        runWhenConnected(new BillingCallback() {
            @Override
            public void onSetupFailed(int resultCode) {
                showSetupError2(resultCode);
            }

            @Override
            public void onReady() {
                // Checked again because the connection can finish after onDestroy cleared the
                // client.
                if (billingClient == null) {
                    Log2.debug(getTag(), "BLC: requestBillingLicense(): queryRequest: mBillingClient == null");
                    return;
                }

                queryProductDetails(productId);
            }
        });
    }

    @Override
    public boolean isSupported(Context context) {
        // Depends only on whether the Play Store is installed, not on the billing connection.
        return DeviceInfo.isPlayStoreInstalled(context);
    }

    @Override
    public void onDestroy() {
        // Ends the connection and clears the client before the superclass teardown, so later
        // callbacks see null and return early.
        if (billingClient != null) {
            try {
                Log2.debug(getTag(), "BLC: Closing connection");
                billingClient.endConnection();
            } catch (Throwable t) {
                Log2.exception(t);
            }
            billingClient = null;
        }
        super.onDestroy();
    }
}
