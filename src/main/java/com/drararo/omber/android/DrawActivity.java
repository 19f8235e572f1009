/*
 * Keeps a cache of billing products and purchases for the drawing screen and passes it to the page
 * in the WebView through a JavaScript bridge. On create, a StoreManager is built with a
 * purchase-update listener, and then purchases and product details are queried. Each result is
 * stored under storeCacheLock and followed by a call into the page's
 * window.invokeStoreChangeNotification hook. The page then reads the cache as JSON strings through
 * getPurchasesJson and getProductsJson. The page can also ask for a reload or start a subscription
 * purchase by product id, and the store manager is closed in onDestroy.
 */
package com.drararo.omber.android;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.drararo.omber.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawActivity extends DrawActivityBase {
    /**
     * Both caches stay null until the first non-null query result arrives, and the JSON getters
     * return null while they are null. Writes and the JSON reads hold storeCacheLock because
     * JavaScript bridge methods run on a WebView background thread, not on the UI thread.
     */
    List<ProductDetails> productDetails;
    List<Purchase> purchases;
    StoreManager storeManager;
    Object storeCacheLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeStore();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.storeManager.close();
    }

    private void initializeStore() {
        // Null or empty purchase updates are ignored, so an update never clears the cache. The
        // first update that arrives before any query result creates the cache with the updated
        // purchases and also starts a full purchase query, whose result later replaces the whole
        // list.
        this.storeManager = new StoreManager(this, new StoreManager.Callback<List<Purchase>>() {
            @Override
            public void callback(List<Purchase> arg) {
                synchronized (DrawActivity.this.storeCacheLock) {
                    if (arg == null) {
                        return;
                    }
                    if (arg.isEmpty()) {
                        return;
                    }
                    if (DrawActivity.this.purchases == null) {
                        DrawActivity.this.purchases = new ArrayList<>();
                        DrawActivity.this.addNewPurchases(arg);
                        DrawActivity.this.refreshPurchases();
                    } else {
                        DrawActivity.this.addNewPurchases(arg);
                    }
                    DrawActivity.this.invokeStoreChangeNotification();
                }
            }
        });
        // These are the initial queries. Their results arrive through callbacks, and the page is
        // notified as each result is stored.
        refreshPurchases();
        refreshProductDetails();
        this.storeManager.showInAppMessages();
    }

    // Replaces a cached purchase with the same SKUs, otherwise appends it
    private void addNewPurchases(List<Purchase> arg) {
        // The listener calls this while it already holds the lock; Java monitors are re-entrant,
        // so taking the lock again here does not block.
        synchronized (this.storeCacheLock) {
            // Example: the cached SKU lists are [a] and [b], and the incoming purchases have [b]
            // and then [c]. The [b] purchase replaces the second entry, and the labelled continue
            // skips the append. The [c] purchase matches nothing and is appended, which gives [a],
            // [b], [c].
            nextPurchase:
            for (Purchase purchase : arg) {
                int i = 0;
                while (true) {
                    if (i >= this.purchases.size()) {
                        break;
                    } else if (!this.purchases.get(i).getSkus().equals(purchase.getSkus())) {
                        i++;
                    } else {
                        this.purchases.set(i, purchase);
                        continue nextPurchase;
                    }
                }
                this.purchases.add(purchase);
            }
        }
    }

    private void refreshProductDetails() {
        // Asks for the single product id shown, with an empty first list. A null or empty result
        // keeps the previous product list; otherwise a copy replaces it.
        this.storeManager.querySkuDetails(Collections.emptyList(), Arrays.asList("unlock_year_subscription"), new StoreManager.Callback<List<ProductDetails>>() {
            @Override
            public void callback(List<ProductDetails> arg) {
                synchronized (DrawActivity.this.storeCacheLock) {
                    if (arg != null) {
                        if (!arg.isEmpty()) {
                            DrawActivity.this.productDetails = new ArrayList<>(arg);
                            DrawActivity.this.invokeStoreChangeNotification();
                        }
                    }
                }
            }
        });
    }

    /**
     * Unlike the update listener, an empty result here replaces the cache and so can clear
     * purchases. Only a null result leaves the cache untouched.
     */
    private void refreshPurchases() {
        this.storeManager.queryPurchases(new StoreManager.Callback<List<Purchase>>() {
            @Override
            public void callback(List<Purchase> arg) {
                synchronized (DrawActivity.this.storeCacheLock) {
                    if (arg != null) {
                        DrawActivity.this.purchases = new ArrayList<>(arg);
                        DrawActivity.this.invokeStoreChangeNotification();
                    }
                }
            }
        });
    }

    void invokeStoreChangeNotification() {
        // WebView calls must happen on the UI thread. The script checks that the page defined the
        // hook, so a page without the hook ignores the call.
        runOnUiThread(() -> {
            ((WebView) findViewById(R.id.webview)).evaluateJavascript("if (window.invokeStoreChangeNotification) window.invokeStoreChangeNotification()", null);
        });
    }

    @Override
    protected DrawActivityBase.OmberJsBridge createAndroidJsBridge() {
        return new OmberLiteJsBridge();
    }

    @Override
    String getFileProviderAuthority() {
        return "com.drararo.omberlite.fileprovider";
    }

    class OmberLiteJsBridge extends DrawActivityBase.OmberJsBridge {
        @Override
        @JavascriptInterface
        public void requestStoreReload() {
            // Bridge methods run on a WebView background thread, so the store queries are started
            // from the UI thread.
            DrawActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DrawActivity.this.refreshPurchases();
                    DrawActivity.this.refreshProductDetails();
                }
            });
        }

        @Override
        @JavascriptInterface
        public void initiateSubscribe(final String sku) {
            // Looks up the cached product whose id equals sku. If products are not loaded yet or
            // none matches, the request is dropped without any feedback to the page.
            ProductDetails found = null;
            if (DrawActivity.this.productDetails != null) {
                Iterator<ProductDetails> it = DrawActivity.this.productDetails.iterator();
                while (it.hasNext()) {
                    ProductDetails details = it.next();
                    if (details.getProductId().equals(sku)) {
                        found = details;
                        break;
                    }
                }
            }
            if (found == null) {
                return;
            }
            final ProductDetails productToOrder = found;
            DrawActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The purchase flow is launched on the UI thread with no completion callback.
                    DrawActivity.this.storeManager.subscribe(productToOrder, null);
                }
            });
        }

        @Override
        @JavascriptInterface
        public String getPurchasesJson() {
            synchronized (DrawActivity.this.storeCacheLock) {
                if (DrawActivity.this.purchases == null) {
                    return null;
                }
                // Builds one JSON object per SKU of each purchase; for example, a purchase with
                // SKUs [x, y] gives two entries. Pending purchases are left out, so every entry
                // added carries pending false. A JSONException stops only the remaining SKUs of
                // that purchase.
                JSONArray purchasesArr = new JSONArray();
                for (Purchase purchase : DrawActivity.this.purchases) {
                    try {
                        Iterator<String> it = purchase.getSkus().iterator();
                        while (it.hasNext()) {
                            String sku = it.next();
                            JSONObject purchaseObj = new JSONObject();
                            purchaseObj.put("id", sku);
                            // Purchase state 2 means the purchase is still pending
                            boolean pending = purchase.getPurchaseState() == 2;
                            purchaseObj.put("pending", pending);
                            if (!pending) {
                                purchasesArr.put(purchaseObj);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return purchasesArr.toString();
            }
        }

        @Override
        @JavascriptInterface
        public String getProductsJson() {
            synchronized (DrawActivity.this.storeCacheLock) {
                if (DrawActivity.this.productDetails == null) {
                    return null;
                }
                JSONArray productsArr = new JSONArray();
                for (ProductDetails productDetails : DrawActivity.this.productDetails) {
                    try {
                        JSONObject productObj = new JSONObject();
                        productObj.put("id", productDetails.getProductId());
                        productObj.put("title", productDetails.getTitle());
                        productObj.put("description", productDetails.getDescription());
                        // Products without subscription offers are treated as one-time purchases.
                        // For subscriptions, the price is the formatted price of the first pricing
                        // phase of the first offer.
                        if (productDetails.getSubscriptionOfferDetails() == null) {
                            productObj.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        } else {
                            List<ProductDetails.SubscriptionOfferDetails> contents = productDetails.getSubscriptionOfferDetails();
                            productObj.put("price", contents.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        }
                        // The manage link carries the product id and the package name as query
                        // parameters.
                        productObj.put("manageLink", "https://play.google.com/store/account/subscriptions?sku=" + productDetails.getProductId() + "&package=com.drararo.omberlite");
                        productsArr.put(productObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return productsArr.toString();
            }
        }
    }
}
