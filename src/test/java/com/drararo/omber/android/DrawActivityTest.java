/*
 * Drives DrawActivity through its JavaScript bridge the way the page would, under Robolectric, and
 * checks what that does to files, intents, the clipboard, preferences and toasts. Each test starts
 * the screen on a drawing Uri with launch, which also fetches the activity and its bridge. After
 * controller.recreate, connect must run again to reach the new activity and bridge. Drawings live
 * in AppTest's external files folder; content Uris reach the same folder through the app's
 * FileProvider (document) or through KeepingProvider (keeping).
 */
package com.drararo.omber.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.drararo.omber.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class DrawActivityTest extends AppTest {
    /**
     * Kept so a test can recreate the activity it launched.
     */
    ActivityController<DrawActivity> controller;
    DrawActivity activity;
    /**
     * Refers to the first activity's bridge until connect runs again after a recreate.
     */
    DrawActivityBase.OmberJsBridge bridge;

    void launch(Uri uri, String template, String tutorial) {
        controller = drawScreen(uri, template, tutorial);
        connect();
    }

    /**
     * Must follow every launch and every recreate, since each gives a new activity with its own
     * bridge object.
     */
    void connect() {
        activity = controller.get();
        bridge = bridge(activity);
    }

    void launch(Uri uri) {
        launch(uri, null, null);
    }

    WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Sends the request to the current activity's WebView, which changes after a relaunch or
     * recreate.
     */
    WebResourceResponse intercept(String url, Map<String, String> headers) {
        return intercept(webView(), url, headers);
    }

    /**
     * Reads the whole body and decodes it as UTF-8; the response must not be null.
     */
    static String text(WebResourceResponse response) throws Exception {
        return new String(FileManagement.readInputStream(response.getData()), StandardCharsets.UTF_8);
    }

    static String base64(String text) {
        // NO_WRAP keeps the text on one line, the form in which the bridge's base64 results are
        // compared.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void loadGivesTheDrawingOfAFileOrAContentUri() throws Exception {
        File file = write(new File(dir, "Sketch.omber"), "{drawing}");
        launch(Uri.fromFile(file));
        // The page itself comes from the app's assets, whatever drawing is opened.
        assertEquals("file:///android_asset/www/Omber.html", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("{drawing}", bridge.load());
        // For a file Uri the display name is the file's own name.
        assertEquals("Sketch.omber", bridge.getDocumentDisplayName());

        write(new File(dir, "Outside.omber"), "{outside}");
        // The FileProvider Uri points at the same folder, so its name comes from the provider's
        // query rather than from a path.
        launch(document("Outside.omber"));
        assertEquals("{outside}", bridge.load());
        assertEquals("Outside.omber", bridge.getDocumentDisplayName());
    }

    @Test
    public void loadOfAnEmptyOrMissingFileGivesNullAndAFailedLoadClosesTheScreen() throws Exception {
        launch(Uri.fromFile(write(new File(dir, "Empty.omber"), "")));
        // An empty file and a missing one both give null, so the page cannot tell them apart from
        // load alone.
        assertNull(bridge.load());
        launch(Uri.fromFile(new File(dir, "Missing.omber")));
        assertNull(bridge.load());
        // Only a failed load reported by the page shows the toast and closes the screen.
        bridge.notifyLoadStatus(false);
        assertEquals("Encountered problem when loading the drawing", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWritesTheWholeDrawingInPlaceOnlyAfterALoad() throws Exception {
        File file = write(new File(dir, "S.omber"), "old");
        launch(Uri.fromFile(file));
        // Before the page reports a good load, both writes are refused and the file keeps its old
        // text.
        assertFalse(bridge.save("early"));
        assertFalse(bridge.saveThumbnailPng(base64("png")));
        assertEquals("old", read(file));

        bridge.notifyLoadStatus(true);
        assertTrue(bridge.save("new"));
        assertEquals("new", read(file));
        assertTrue(bridge.saveThumbnailPng(base64("png")));
        // The thumbnail sits beside the drawing, named after it with ".png" added.
        assertEquals("png", read(new File(dir, "S.omber.png")));
        // Leaving out the fonts folder, exactly the drawing and its thumbnail remain, so a save
        // leaves no other file beside them.
        String[] left = dir.list((d, name) -> !name.equals("fonts"));
        java.util.Arrays.sort(left);
        assertArrayEquals(new String[] {"S.omber", "S.omber.png"}, left);
    }

    @Test
    public void saveToAContentUriWritesInPlaceAndKeepsNoThumbnail() throws Exception {
        // The old text has 14 bytes and the new one 3; KeepingProvider's "w" does not cut the
        // file, so without a cut the file would read "new and longer".
        File file = write(new File(dir, "C.omber"), "old and longer");
        launch(keeping("C.omber"));
        bridge.notifyLoadStatus(true);
        assertTrue(bridge.save("new"));
        assertEquals("new", read(file));
        // Content Uris get no thumbnail, and the provider's null name gives a null display name.
        assertFalse(bridge.saveThumbnailPng(base64("png")));
        assertNull(bridge.getDocumentDisplayName());
        // The provider's query cursor must be closed after the name is read.
        assertTrue(KeepingProvider.cursor.isClosed());
    }

    @Test
    public void templatesAndTutorialsComeFromTheIntent() throws Exception {
        launch(Uri.fromFile(new File(dir, "T.omber")), "Gallery.html", "Tutorial1");
        // A template name that matches an asset returns that asset's text; one that matches
        // nothing gives null.
        assertTrue(bridge.loadTemplate().contains("AndroidBridge"));
        assertEquals("Tutorial1", bridge.checkForTutorialRequest());
        launch(Uri.fromFile(new File(dir, "T.omber")), "NoSuchTemplate.omber", null);
        assertNull(bridge.loadTemplate());
        // A null tutorial extra gives null, not an empty string.
        assertNull(bridge.checkForTutorialRequest());
    }

    @Test
    public void insertImageHandsThePickedImageToThePage() throws Exception {
        write(new File(dir, "pic.png"), "PNGDATA");
        launch(Uri.fromFile(new File(dir, "I.omber")));
        bridge.openImageDialog();
        // The picker is asked for any image type, and the result comes back through receiveResult.
        ShadowActivity.IntentForResult request = request(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document("pic.png")));
        assertEquals("pic.png", bridge.getOpenImageDialogFileName());
        // The type comes from the FileProvider Uri, which gives image/png for the ".png" name.
        assertEquals("image/png", bridge.getOpenImageDialogMimeType());
        assertEquals(base64("PNGDATA"), bridge.getOpenImageDialogDataBase64());
        // Once the picked image is stored, the page is told through its done callback.
        assertEquals("window.invokeOpenImageDialogDoneCallback()", lastScript(activity));
    }

    @Test
    public void exportWritesUnderShareAndCopiesIntoTheChosenDocument() throws Exception {
        launch(Uri.fromFile(new File(dir, "E.omber")));
        // A name that climbs out of the share folder is refused with null; a plain name gives the
        // canonical path under the external cache's share folder.
        assertNull(bridge.saveToTemporaryFileForSharing("../x", base64("escape")));
        String path = bridge.saveToTemporaryFileForSharing("out.svg", base64("<svg/>"));
        assertEquals(new File(activity.getExternalCacheDir(), "share/out.svg").getCanonicalPath(), path);

        // exportFile asks for a new document titled with the exported file's last name, "out.svg"
        // here.
        bridge.exportFile(path, "image/svg+xml");
        ShadowActivity.IntentForResult request = request(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("image/svg+xml", request.intent.getType());
        assertEquals("out.svg", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = write(new File(dir, "chosen.svg"), "<svg>older</svg>");
        // The chosen document holds 16 bytes of older text through a provider that does not cut on
        // "w", so reading exactly "<svg/>" shows the copy replaced the whole content.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(keeping("chosen.svg")));
        assertEquals("<svg/>", read(chosen));
    }

    @Test
    public void shareFilesSendsOneOrSeveralFileProviderUris() throws Exception {
        launch(Uri.fromFile(new File(dir, "F.omber")));
        String a = bridge.saveToTemporaryFileForSharing("a.png", base64("a"));
        String b = bridge.saveToTemporaryFileForSharing("b.png", base64("b"));
        // Files in the share folder are handed out under the FileProvider's share root.
        Uri aUri = Uri.parse("content://" + AUTHORITY + "/share/a.png");

        bridge.shareFiles("Share", new String[] {a}, new String[] {"image/png"});
        // The started intent is a chooser that carries the send intent in EXTRA_INTENT.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(aUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/png", send.getType());

        bridge.shareFiles("Share", new String[] {a, b}, new String[] {"image/png", "image/png"});
        send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(aUri, uris.get(0));
        assertEquals(2, uris.size());
        assertEquals("image/*", send.getType());
    }

    @Test
    public void clipboardKeepsDrawingDataOfItsType() throws Exception {
        launch(Uri.fromFile(new File(dir, "K.omber")));
        bridge.copyOmberDataToClipboard("application/x.omber", "{shapes}");
        // Data is returned only for the type it was copied under; any other type gives null.
        assertEquals("{shapes}", bridge.getClipboardOmberData("application/x.omber"));
        assertNull(bridge.getClipboardOmberData("text/html"));
        // The page can also fetch the clip by a request whose mimeType header names the type.
        assertEquals("{shapes}", text(intercept("omberbridge:getClipboard",
                Collections.singletonMap("mimeType", "application/x.omber"))));
        assertNull(intercept("omberbridge:getClipboard", Collections.singletonMap("mimeType", "text/html")));
    }

    @Test
    public void clipboardRequestServesPngOrJpegClipsByTheirUri() throws Exception {
        launch(Uri.fromFile(new File(dir, "K.omber")));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty clipboard makes the request give no response at all.
        clipboard.clearPrimaryClip();
        Map<String, String> omberType = Collections.singletonMap("mimeType", "application/x.omber");
        assertNull(intercept("omberbridge:getClipboard", omberType));

        write(new File(dir, "c.png"), "png bytes");
        // An image Uri clip is served with the file's own type and bytes, whatever type the
        // request names.
        clipboard.setPrimaryClip(ClipData.newUri(activity.getContentResolver(), "image", document("c.png")));
        WebResourceResponse response = intercept("omberbridge:getClipboard", omberType);
        assertEquals("image/png", response.getMimeType());
        assertEquals("png bytes", text(response));

        write(new File(dir, "c.jpg"), "jpeg bytes");
        clipboard.setPrimaryClip(ClipData.newUri(activity.getContentResolver(), "image", document("c.jpg")));
        response = intercept("omberbridge:getClipboard", omberType);
        assertEquals("image/jpeg", response.getMimeType());
        assertEquals("jpeg bytes", text(response));
    }

    @Test
    public void preferencesAreSetReadAndRemoved() {
        launch(Uri.fromFile(new File(dir, "P.omber")));
        bridge.setToAndroidPrefsStorage("grid", "on");
        assertEquals("on", bridge.getFromAndroidPrefsStorage("grid"));
        // The values land in the "omber" shared preferences under the same key.
        assertEquals("on", activity.getSharedPreferences("omber", Context.MODE_PRIVATE).getString("grid", null));
        bridge.removeFromAndroidPrefsStorage("grid");
        assertNull(bridge.getFromAndroidPrefsStorage("grid"));
    }

    @Test
    public void toastUrlAndExit() {
        launch(Uri.fromFile(new File(dir, "U.omber")));
        bridge.showShortToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        bridge.openUrl("https://example.com/help");
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL goes out as a VIEW intent with the URL as its data.
        assertEquals(Uri.parse("https://example.com/help"), view.getData());
        bridge.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheScreensState() throws Exception {
        File file = write(new File(dir, "R.omber"), "r");
        launch(Uri.fromFile(file), "Gallery.html", "Tutorial2");
        bridge.notifyLoadStatus(true);
        String path = bridge.saveToTemporaryFileForSharing("r.svg", base64("svg"));
        bridge.exportFile(path, "image/svg+xml");
        // A recreated activity gets the intent it started with; the saved state wins over it.
        activity.getIntent().removeExtra(DrawActivityBase.TUTORIAL_MESSAGE);
        // The load status, the pending export and the launch extras are set up before this line so
        // their survival can be checked.
        controller.recreate();
        connect();
        assertEquals("R.omber", bridge.getDocumentDisplayName());
        assertTrue(bridge.loadTemplate().contains("AndroidBridge"));
        // The tutorial extra was removed from the intent, so this value can only come from the
        // saved state.
        assertEquals("Tutorial2", bridge.checkForTutorialRequest());
        // Save works without a new load report, so the load status survives recreation too.
        assertTrue(bridge.save("saved"));
        assertEquals("saved", read(file));
        // The pending export's path survives recreation.
        assertEquals(path, activity.fileNameExportedToSAF);
    }
}
