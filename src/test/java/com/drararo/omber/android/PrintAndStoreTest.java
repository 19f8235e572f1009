/*
 * Robolectric tests of the drawing screen's printing and in-app store paths. `launch` opens the
 * drawing screen on `D.omber` and takes its `OmberJsBridge`. Print tests either press the print
 * dialog and play back the page's `omberbridge:` calls through `intercept`, reading the outcome
 * from the shadow print manager. Others call `PrintContext`'s `onLayout` and `onWrite` directly,
 * recording callbacks in a `Results`. Store tests push hand-built `Purchase` and `ProductDetails`
 * objects into the activity and read back the JSON the bridge gives the page.
 */
package com.drararo.omber.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.drararo.omber.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.ShadowPrintManager;

public class PrintAndStoreTest extends AppTest {
    ActivityController<DrawActivity> controller;
    DrawActivity activity;
    DrawActivityBase.OmberJsBridge bridge;

    void launch() {
        // Idles after building the screen, so work posted during setup has run before the bridge
        // is taken.
        controller = drawScreen(Uri.fromFile(new File(dir, "D.omber")), null, null);
        activity = controller.get();
        idle();
        bridge = bridge(activity);
    }

    /** What the print service calls back with, kept as the last word it got. */
    static class Results {
        /**
         * Set by every callback: `finished`, `cancelled`, or the text of a write failure.
         */
        String last;
        /**
         * Only set when layout finishes, with the info the adapter reported.
         */
        PrintDocumentInfo info;

        PrintDocumentAdapter.LayoutResultCallback layout() {
            return new PrintDocumentAdapter.LayoutResultCallback() {
                public void onLayoutFinished(PrintDocumentInfo i, boolean changed) { info = i; last = "finished"; }
                public void onLayoutCancelled() { last = "cancelled"; }
            };
        }

        PrintDocumentAdapter.WriteResultCallback write() {
            return new PrintDocumentAdapter.WriteResultCallback() {
                public void onWriteFinished(PageRange[] pages) { last = "finished"; }
                public void onWriteFailed(CharSequence error) { last = error.toString(); }
                public void onWriteCancelled() { last = "cancelled"; }
            };
        }
    }

    /**
     * US Letter at 300 by 600 dpi with no minimum margins, in colour. Tests use these as the
     * printer's attributes.
     */
    static PrintAttributes attributes() {
        return new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("printer", "printer", 300, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
    }

    /**
     * Extras that mark the layout call as a preview or as the real job.
     */
    static Bundle preview(boolean preview) {
        Bundle extras = new Bundle();
        extras.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, preview);
        return extras;
    }

    @Test
    public void printWritesThePageThatTheWebPageDraws() throws Exception {
        launch();
        bridge.startPrint();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText margins = dialog.findViewById(R.id.extraMargins);
        // The extra margin starts at 0. Setting 18 and ticking fit must show up in the settings
        // the page reads.
        assertEquals("0", margins.getText().toString());
        margins.setText("18");
        ((CheckBox) dialog.findViewById(R.id.fit)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowPrintManager spooler = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        // Accepting the dialog asks the page to start printing, and the job is not marked
        // cancelled.
        assertEquals("window.invokeDoPrint()", lastScript(activity));
        assertFalse(bridge.isPrintCancelled());

        // ISO A4 (8270 x 11690 mils) at 300 dpi is 595 x 841 points, less 18 points a side.
        JSONObject settings = new JSONObject(bridge.getPrintSettingsJson());
        JSONObject config = settings.getJSONObject("printCfg");
        assertTrue(config.getBoolean("fit"));
        assertFalse(config.getBoolean("center") || config.getBoolean("selectedOnly"));
        JSONObject info = settings.getJSONObject("printInfo");
        // The margin is taken off in points before scaling: (595 − 36) × 300 / 72 = 2329.17 gives
        // 2329, and (841 − 36) × 300 / 72 = 3354.17 gives 3354. The full page is 2481 by 3507
        // dots, and the 18-point offset is 18 × 300 / 72 = 75.
        assertEquals(Arrays.asList(2329, 3354, 2481, 3507, 75, 75, 300, 300), Arrays.asList(info.getInt("horzRes"),
                info.getInt("vertRes"), info.getInt("physicalWidth"), info.getInt("physicalHeight"),
                info.getInt("physicalOffsetX"), info.getInt("physicalOffsetY"), info.getInt("logPixelsX"),
                info.getInt("logPixelsY")));

        WebView webView = activity.findViewById(R.id.webview);
        Map<String, String> headers = new HashMap<>();
        headers.put("x", "10");
        headers.put("y", "20");
        headers.put("size", "2");
        // One tile at (10, 20) of size 2, whose data is 2 × 2 × 4 = 16 bytes.
        headers.put("data", Base64.encodeToString(new byte[2 * 2 * 4], Base64.NO_WRAP));
        intercept(webView, "omberbridge:printTile", headers);
        // A tile alone finishes nothing; the job only completes on `endPrint`.
        assertNull(spooler.outcome);
        headers.put("isFail", "false");
        headers.put("numTiles", "1");
        intercept(webView, "omberbridge:endPrint", headers);
        // `endPrint` without failure and with one tile finishes page range 0–0. The spooled file
        // holds one A4-sized page.
        assertEquals("finished [PageRange[0 - 0]]", spooler.outcome);
        assertEquals("page 0: 595 x 841 pt\n", read(spooler.spoolFile));
    }

    @Test
    public void previewLayoutIsOnePageAt72Dpi() {
        PrintContext print = PrintContext.startPrint(false, true, false, 0);
        Results results = new Results();
        launch();
        // In a preview, layout reports a single page and switches the stored resolution to 72 dpi
        // in both directions.
        print.onLayout(activity, null, attributes(), new CancellationSignal(), results.layout(), preview(true));
        assertEquals(1, results.info.getPageCount());
        assertEquals(72, print.attr.getResolution().getHorizontalDpi());
        assertEquals(72, print.attr.getResolution().getVerticalDpi());
    }

    @Test
    public void cancelledLayoutOrWriteMarksTheJobCancelled() {
        launch();
        Results results = new Results();
        CancellationSignal signal = new CancellationSignal();
        activity.print = PrintContext.startPrint(false, false, false, 0);
        activity.print.onLayout(activity, null, attributes(), signal, results.layout(), preview(true));
        // Cancelling the signal after layout has been called still reaches the layout callback,
        // and the bridge then reports the job as cancelled.
        signal.cancel();
        assertEquals("cancelled", results.last);
        assertTrue(bridge.isPrintCancelled());

        activity.print = PrintContext.startPrint(false, false, false, 0);
        activity.print.onLayout(activity, null, attributes(), new CancellationSignal(), results.layout(), preview(true));
        signal = new CancellationSignal();
        // A signal that is already cancelled when `onWrite` starts ends the write as cancelled,
        // and the job is marked cancelled.
        signal.cancel();
        activity.print.onWrite(activity, new PageRange[] {PageRange.ALL_PAGES}, null, signal, results.write());
        assertEquals("cancelled", results.last);
        assertTrue(bridge.isPrintCancelled());
    }

    @Test
    public void writeWithoutPageZeroWritesAnEmptyDocumentAndFails() throws Exception {
        launch();
        Results results = new Results();
        PrintContext print = PrintContext.startPrint(false, false, false, 0);
        print.onLayout(activity, null, attributes(), new CancellationSignal(), results.layout(), preview(false));
        File out = new File(dir, "out.pdf");
        // The requested range 1–3 leaves out page zero, so the write fails with a message and the
        // created output file stays empty.
        print.onWrite(activity, new PageRange[] {new PageRange(1, 3)}, ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE),
                new CancellationSignal(), results.write());
        assertEquals("Cannot find anything to print", results.last);
        assertEquals("", read(out));
    }

    @Test
    public void endPrintAfterAnErrorOrACancelReportsTheError() {
        launch();
        Results results = new Results();
        WebView webView = activity.findViewById(R.id.webview);
        Map<String, String> headers = new HashMap<>();
        headers.put("numTiles", "0");
        // Covers the page reporting a failure on a live job and reporting success on a cancelled
        // job; both paths send the same write failure.
        for (boolean cancelled : new boolean[] {false, true}) {
            // Cleared each pass, so the assertion checks a report made in that pass and not one
            // left from the first.
            results.last = null;
            activity.print = PrintContext.startPrint(false, false, false, 0);
            activity.print.isCanceled = cancelled;
            activity.print.printWriteCallback = results.write();
            headers.put("isFail", String.valueOf(!cancelled));
            intercept(webView, "omberbridge:endPrint", headers);
            assertEquals("Error encountered while printing", results.last);
        }
    }

    /**
     * Builds a purchase from billing JSON holding the given product id array and state. Token and
     * acknowledged flag are fixed.
     */
    static Purchase purchase(String skus, int state) throws Exception {
        return new Purchase("{\"productIds\":" + skus + ",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t\",\"acknowledged\":true}", "signature");
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Pulls the `id` of each entry in the bridge's purchases JSON, in order.
     */
    static List<String> ids(String json) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    public void storeWithoutAnAppStoreHasNothingAndDoesNotCrash() throws Exception {
        launch();
        // With no store reachable under Robolectric, purchases and products stay null. Reloading
        // or subscribing must not throw.
        assertNull(bridge.getPurchasesJson());
        assertNull(bridge.getProductsJson());
        bridge.requestStoreReload();
        idle();
        assertNull(bridge.getPurchasesJson());
        bridge.initiateSubscribe("unlock_year_subscription");
        idle();

        // The client is captured before destroy, since destroy clears the field. The captured
        // client is then shown to be no longer ready.
        Object client = field(activity.storeManager, "client");
        controller.pause().stop().destroy();
        assertNull(field(activity.storeManager, "client"));
        assertFalse(((BillingClient) client).isReady());
    }

    /**
     * `getDeclaredField` only looks at the object's own class, so the field must be declared there
     * and not inherited.
     */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void purchaseUpdatesMergeIntoTheCacheBySkus() throws Exception {
        launch();
        // Purchases in state 1 are listed and the one in state 4 is left out. A purchase with two
        // products lists both ids. The page is told the store changed.
        activity.storeManager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Arrays.asList(purchase("[\"a\"]", 1), purchase("[\"x\",\"y\"]", 1), purchase("[\"p\"]", 4)));
        assertEquals("if (window.invokeStoreChangeNotification) window.invokeStoreChangeNotification()", lastScript(activity));
        assertEquals(Arrays.asList("a", "x", "y"), ids(bridge.getPurchasesJson()));
        activity.storeManager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Arrays.asList(purchase("[\"p\"]", 1), purchase("[\"c\"]", 1)));
        // A second update adds to the cached list after the earlier ids instead of replacing it.
        assertEquals(Arrays.asList("a", "x", "y", "p", "c"), ids(bridge.getPurchasesJson()));
        // A cancelled update with a null list leaves the cache unchanged.
        activity.storeManager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals(Arrays.asList("a", "x", "y", "p", "c"), ids(bridge.getPurchasesJson()));
    }

    /**
     * `ProductDetails` has no public constructor, so one is made through its private JSON
     * constructor.
     */
    static ProductDetails product(String id, String type, String offers) throws Exception {
        Constructor<ProductDetails> make = ProductDetails.class.getDeclaredConstructor(String.class);
        make.setAccessible(true);
        return make.newInstance("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"title\":\"T\","
                + "\"name\":\"N\",\"description\":\"D\"," + offers + "}");
    }

    @Test
    public void productsGiveTheirFirstPriceAndTheManageLink() throws Exception {
        launch();
        // The subscription has two pricing phases. The bridge reports the first phase's $1.00, not
        // the later $20.00. The one-time product reports its single price.
        activity.productDetails = Arrays.asList(
                product("unlock_year_subscription", "subs", "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"tok\","
                        + "\"basePlanId\":\"year\",\"offerTags\":[],\"pricingPhases\":["
                        + "{\"formattedPrice\":\"$1.00\",\"priceAmountMicros\":1000000,\"priceCurrencyCode\":\"USD\","
                        + "\"billingPeriod\":\"P1Y\",\"billingCycleCount\":1,\"recurrenceMode\":2},"
                        + "{\"formattedPrice\":\"$20.00\",\"priceAmountMicros\":20000000,\"priceCurrencyCode\":\"USD\","
                        + "\"billingPeriod\":\"P1Y\",\"billingCycleCount\":0,\"recurrenceMode\":1}]}]"),
                product("lifetime", "inapp", "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$50.00\","
                        + "\"priceAmountMicros\":50000000,\"priceCurrencyCode\":\"USD\"}"));
        JSONArray products = new JSONArray(bridge.getProductsJson());
        JSONObject subscription = products.getJSONObject(0);
        assertEquals("$1.00", subscription.getString("price"));
        // The manage link carries the product id and the app's package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=unlock_year_subscription"
                + "&package=com.drararo.omberlite", subscription.getString("manageLink"));
        assertEquals("$50.00", products.getJSONObject(1).getString("price"));
        // Starting a subscription for a known product must not throw even without a store
        // connection.
        bridge.initiateSubscribe("unlock_year_subscription");
        idle();
    }
}
