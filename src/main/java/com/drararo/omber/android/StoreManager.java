/*
 * Wraps the Play Billing client for buying and checking in-app products and subscriptions. Each
 * request is wrapped as a BillingOperation and passed to runOperation. That method connects on
 * first use and queues operations until setup finishes. Each operation then receives the client,
 * or null when setup failed, and reports a failure to its caller in that case. Purchases from
 * queries and from the purchase flow go to a callback first and are then acknowledged.
 */
package com.drararo.omber.android;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StoreManager implements PurchasesUpdatedListener {
    private BillingClient client;
    private boolean clientConnected;
    Activity activity;

    /**
     * Receives results; the requests here pass null to it when they fail.
     */
    public interface Callback<T> {
        public void callback(T arg);
    }

    /**
     * A deferred billing request, given null instead of a client when connection setup returned an
     * error.
     */
    interface BillingOperation {
        public void run(BillingClient client);
    }

    /**
     * Operations waiting for the connection, run in the order they were added.
     */
    List<BillingOperation> queuedToRun = new ArrayList<>();

    Callback<List<Purchase>> incomingPurchaseCallback;

    public StoreManager(Activity activity, Callback<List<Purchase>> incomingPurchaseCallback) {
        this.activity = activity;
        this.incomingPurchaseCallback = incomingPurchaseCallback;
    }

    /**
     * Runs the operation at once when connected. Otherwise it queues the operation and, if no
     * client exists yet, builds one and starts connecting, so several calls made before setup
     * share one connection attempt.
     */
    public void runOperation(BillingOperation op) {
        if (clientConnected) {
            op.run(client);
            return;
        }

        queuedToRun.add(op);
        if (client == null) {
            client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    clientConnected = true;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        while (!queuedToRun.isEmpty()) {
                            // Taking from the front keeps first-queued-first-run order and empties
                            // the queue, so no operation runs twice.
                            BillingOperation op = queuedToRun.remove(0);
                            op.run(client);
                        }
                    } else {
                        while (!queuedToRun.isEmpty()) {
                            BillingOperation op = queuedToRun.remove(0);
                            // A failed setup still drains the queue, giving each operation null so
                            // its caller gets a failure rather than no answer.
                            op.run(null);
                        }
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // Dropping the client makes the next runOperation build and connect a new one.
                    clientConnected = false;
                    if (client != null) client.endConnection();
                    client = null;
                }
            });
        }
    }

    /**
     * Gets owned in-app purchases and then subscriptions with two chained async queries, merging
     * them into one list; it returns null if either query fails.
     */
    public void queryPurchases(final Callback<List<Purchase>> purchaseCallback) {
        runOperation(new BillingOperation() {
            @Override
            public void run(BillingClient client) {
                if (client == null) {
                    purchaseCallback.callback(null);
                    return;
                }
                final List<Purchase> purchases = new ArrayList<>();

                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                        // A failed first query ends the request, so subscriptions are not queried.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            purchaseCallback.callback(null);
                            return;
                        }

                        purchases.addAll(purchaseList);

                        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    purchaseCallback.callback(null);
                                    return;
                                }

                                purchases.addAll(purchaseList);

                                // The caller receives the purchases before acknowledgement is
                                // requested, and acknowledgement results are not awaited.
                                purchaseCallback.callback(purchases);

                                acknowledgePurchases(purchases);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Asks for details of both ID lists in one request, tagging each ID with its product type. It
     * returns the details found, an empty list when the response has none, or null on failure.
     */
    public void querySkuDetails(final List<String> inappSkuList, final List<String> subsSkuList,
                              final Callback<List<ProductDetails>> detailsCallback) {
        runOperation(new BillingOperation() {
            @Override
            public void run(BillingClient client) {
                if (client == null) {
                    detailsCallback.callback(null);
                    return;
                }

                final List<ProductDetails> skuDetails = new ArrayList<>();
                final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String id : inappSkuList) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
                }
                for (String id : subsSkuList) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
                }

                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            detailsCallback.callback(null);
                            return;
                        }

                        if (productDetails != null) skuDetails.addAll(productDetails);

                        detailsCallback.callback(skuDetails);
                    }
                });
            }
        });
    }

    /**
     * Launches the purchase flow with the product's first subscription offer token, so the product
     * must have at least one subscription offer.
     */
    public void subscribe(final ProductDetails skuDetails, final Runnable quickFailCallback) {
        runOperation(new BillingOperation() {
            @Override
            public void run(BillingClient client) {
                if (client == null) {
                    if (quickFailCallback != null) quickFailCallback.run();
                    return;
                }

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Arrays.asList(
                                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).setOfferToken(skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken()).build()
                        )).build();
                BillingResult result = client.launchBillingFlow(activity, flowParams);
                // quickFailCallback covers only failures before the flow opens; the outcome of the
                // purchase itself arrives later in onPurchasesUpdated.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (quickFailCallback != null) quickFailCallback.run();
                }
            }
        });
    }

    /**
     * Sends an acknowledgement through the shared client field for each purchase not yet
     * acknowledged, ignoring the responses.
     */
    private void acknowledgePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) continue;
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                }
            });
        }
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if (incomingPurchaseCallback != null) incomingPurchaseCallback.callback(purchases);

            // Acknowledged after the callback, in the same order as in queryPurchases.
            acknowledgePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            incomingPurchaseCallback.callback(Collections.emptyList());
        } else {
            incomingPurchaseCallback.callback(null);
        }
    }

    /**
     * Ends the connection if one is open and clears the client, so the next operation reconnects;
     * runtime exceptions from ending it are logged, not thrown.
     */
    public void close() {
        try {
            if (clientConnected) client.endConnection();

            client = null;
            clientConnected = false;
        } catch (RuntimeException exc) {
            Log.e("StoreManager", exc.getMessage());
        }
    }

    /**
     * Asks Play to show transactional in-app messages, going through runOperation like the other
     * requests.
     */
    public void showInAppMessages() {
        final InAppMessageParams inAppMessageParams =
                InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                        .build();
        runOperation((c) -> c.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
            @Override
            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) { }
        }));
    }
}
