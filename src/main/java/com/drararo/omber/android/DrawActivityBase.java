/*
 * Hosts the drawing editor, a local web page, in a full-screen WebView and connects it to Android
 * services. The page calls Java through the OmberJsBridge object registered as "AndroidBridge". It
 * also sends requests to "omberbridge:" URLs, which the WebViewClient answers with font files,
 * clipboard contents or print tiles. Results that Android delivers later, such as picked images,
 * export destinations and enumerated fonts, are stored in fields and announced by evaluating a
 * window function in the page; the page then pulls them through bridge getters. The document Uri,
 * template and tutorial names, load flag and pending export path go into the instance state bundle
 * so they survive recreation.
 */
package com.drararo.omber.android;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.drararo.omber.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Subclasses can replace the bridge through createAndroidJsBridge and the FileProvider authority
 * through getFileProviderAuthority.
 */
public class DrawActivityBase extends AppCompatActivity {

    /**
     * Name of the private SharedPreferences file behind the page's get, set and remove prefs
     * bridge calls.
     */
    public static final String OMBER_PREFS_FILE_NAME = "omber";
    /**
     * Intent extra keys read in onCreate: the tutorial name, the asset template name and the Uri
     * of the drawing file.
     */
    public static final String TUTORIAL_MESSAGE = "com.drararo.omber.TUTORIAL_INTENT_MESSAGE";
    public static final String TEMPLATE_MESSAGE = "com.drararo.omber.TEMPLATE_INTENT_MESSAGE";
    public static final String FILE_MESSAGE = "com.drararo.omber.FILE_INTENT_MESSAGE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in both onCreate and
     * onRestoreInstanceState, so all three places must use the same keys.
     */
    public static final String STATE_BUNDLE_KEY_FILENAME = "com.drararo.omber.filename";
    public static final String STATE_BUNDLE_KEY_TEMPLATENAME = "com.drararo.omber.templatename";
    public static final String STATE_BUNDLE_KEY_TUTORIALNAME = "com.drararo.omber.tutorialname";
    public static final String STATE_BUNDLE_KEY_FILELOADED = "com.drararo.omber.fileloaded";
    public static final String STATE_BUNDLE_KEY_FILEEXPORTEDTOSAF = "com.drararo.omber.fileexportedtosave";
    /**
     * Request codes that let onActivityResult tell an image pick apart from an export destination
     * pick.
     */
    static final int OPEN_IMAGE_DIALOG_REQUEST_CODE = 5;
    static final int EXPORT_FILE_SAF_REQUEST_CODE = 6;
    /**
     * Uri of the drawing; when it is null, load returns null to the page.
     */
    Uri fileUri;
    String templateName;
    String tutorialName;
    /**
     * Set only by notifyLoadStatus. Until it is true, save and saveThumbnailPng refuse to write,
     * so a drawing that failed to load or has not loaded yet cannot overwrite the stored file.
     */
    boolean fileWasLoaded = false;
    /**
     * Stays null until FontEnumerator finishes, then holds its output or an empty string, so
     * getFontsJson lets the page tell "not finished" (null) apart from "nothing found" ("").
     */
    String fontsJson = null;

    // state for the OpenImageDialog
    String openImageDialogFileName = null;
    /**
     * Filled by onActivityResult and read by the page through the getOpenImageDialog getters once
     * the done callback has run.
     */
    String openImageDialogMimeType = null;
    byte[] openImageDialogData = null;
    /**
     * Canonical path of the file waiting to be copied out. exportFile sets it before opening the
     * document picker, and it is kept in the state bundle because the activity may be recreated
     * while the picker is open.
     */
    String fileNameExportedToSAF;

    /**
     * Current print job, or null before the first print. Every access locks printLock, because
     * WebView request threads, bridge calls and print framework callbacks all touch it.
     */
    PrintContext print;
    /**
     * Guards print and also carries the wait/notify handshake between the printTile and endPrint
     * requests.
     */
    final Object printLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the tool is meant to be full screen
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_draw);

        // Get the Intent that started this activity and extract the parameters
        fileUri = getIntent().getParcelableExtra(FILE_MESSAGE);
        templateName = getIntent().getStringExtra(TEMPLATE_MESSAGE);
        tutorialName = getIntent().getStringExtra(TUTORIAL_MESSAGE);

        // saved state, if present, takes precedence over the intent info
        if (savedInstanceState != null) {
            // When a saved bundle exists, every field is replaced from it, including with null for
            // keys it lacks, so the intent extras no longer apply after recreation.
            fileUri = savedInstanceState.getParcelable(STATE_BUNDLE_KEY_FILENAME);
            templateName = savedInstanceState.getString(STATE_BUNDLE_KEY_TEMPLATENAME);
            tutorialName = savedInstanceState.getString(STATE_BUNDLE_KEY_TUTORIALNAME);
            fileWasLoaded = savedInstanceState.getBoolean(STATE_BUNDLE_KEY_FILELOADED);
            fileNameExportedToSAF = savedInstanceState.getString(STATE_BUNDLE_KEY_FILEEXPORTEDTOSAF);
        }

        // Check if the app is being debugged
        if ( 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) ) {
            // allow debugging the WebView contents
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);

        // force dark mode if corresponding device setting enabled
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)
                && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            // Only the page's own dark theme is used for darkening. Force-dark then follows the
            // device night bits: UI_MODE_NIGHT_YES turns it on, and any other value, such as
            // UI_MODE_NIGHT_NO, turns it off.
            WebSettingsCompat.setForceDarkStrategy(webView.getSettings(),
                    WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                WebSettingsCompat.setForceDark(webView.getSettings(),
                        WebSettingsCompat.FORCE_DARK_ON);
            } else {
                WebSettingsCompat.setForceDark(webView.getSettings(),
                        WebSettingsCompat.FORCE_DARK_OFF);
            }
        }

        // Registered before loadUrl because injected objects appear only on the next page load.
        // Without this order, window.AndroidBridge would be missing on the first load.
        webView.addJavascriptInterface(createAndroidJsBridge(), "AndroidBridge");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Navigations to file URLs stay inside this WebView; every other scheme gets the
                // default handling.
                if ("file".equals(request.getUrl().getScheme())) {
                    return false;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Streams a font file whose absolute path is the URL fragment; for example,
                // "omberbridge:loadFont#/dir/a.ttf" opens /dir/a.ttf. A missing file returns null,
                // which leaves the request to the WebView's normal loading.
                if (request.getUrl().toString().startsWith("omberbridge:loadFont#")) {
                    try {
                        return new WebResourceResponse("application/octet-stream",
                                null, new FileInputStream(new File(request.getUrl().getFragment())));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if ("omberbridge:getClipboard".equals(request.getUrl().toString())) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The page names the wanted text type in a "mimeType" request header. If the
                    // clip declares that type, its first item comes back as UTF-8 text. Otherwise
                    // a PNG clip and then a JPEG clip are tried. Null means there is nothing
                    // usable.
                    String mimeType = request.getRequestHeaders().get("mimeType");

                    if (!clipboard.hasPrimaryClip()) {
                        return null; // clipboard is empty
                    }
                    if (clipboard.getPrimaryClipDescription().hasMimeType(mimeType)) {
                        if (clipboard.getPrimaryClip().getItemCount() < 1) {
                            return null; // no clipped content
                        }
                        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(DrawActivityBase.this);
                        return new WebResourceResponse(mimeType, "utf-8",
                                new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)));
                    }
                    else if (clipboard.getPrimaryClipDescription().hasMimeType("image/png")) {
                        if (clipboard.getPrimaryClip().getItemCount() < 1) {
                            return null; // no clipped content
                        }
                        // An image clip must hold a content Uri, and the resolver's type for it
                        // must match too, not just the declared type. The opened stream is given
                        // to the WebView, which reads it as the response body.
                        Uri uri = clipboard.getPrimaryClip().getItemAt(0).getUri();
                        if (uri == null) {
                            return null; // not a uri
                        }
                        final String imagePngMimeType = "image/png";
                        if (!imagePngMimeType.equals(getContentResolver().getType(uri))) {
                            return null; // not what kind of clipboard content we're looking for
                        }
                        try {
                            InputStream imageStream = getContentResolver().openInputStream(uri);
                            return new WebResourceResponse(imagePngMimeType, null, imageStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                    else if (clipboard.getPrimaryClipDescription().hasMimeType("image/jpeg")) {
                        if (clipboard.getPrimaryClip().getItemCount() < 1) {
                            return null; // no clipped content
                        }
                        // Same checks as the PNG branch, for JPEG content.
                        Uri uri = clipboard.getPrimaryClip().getItemAt(0).getUri();
                        if (uri == null) {
                            return null; // not a uri
                        }

                        final String imageJpegMimeType = "image/jpeg";
                        if (!imageJpegMimeType.equals(getContentResolver().getType(uri))) {
                            return null; // not what kind of clipboard content we're looking for
                        }
                        try {
                            InputStream imageStream = getContentResolver().openInputStream(uri);
                            return new WebResourceResponse(imageJpegMimeType, null, imageStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
                else if ("omberbridge:printTile".equals(request.getUrl().toString())) {
                    // One tile of the printout. The image string in the "data" header is drawn
                    // size by size at x,y, taken from the other headers. A non-numeric header
                    // makes parseInt throw.
                    String img = request.getRequestHeaders().get("data");
                    int x = Integer.parseInt(request.getRequestHeaders().get("x"));
                    int y = Integer.parseInt(request.getRequestHeaders().get("y"));
                    int size = Integer.parseInt(request.getRequestHeaders().get("size"));
                    // notify wakes an endPrint request that may be waiting for this tile. A tile
                    // that arrives while no job exists is dropped, but it is still answered.
                    synchronized (printLock) {
                        if (print != null) {
                            print.printImageToPage(x, y, img, size, size);
                            printLock.notify();
                        }
                    }

                    // An empty body is enough; the page only needs the request to complete.
                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                else if ("omberbridge:endPrint".equals(request.getUrl().toString())) {
                    // isFail reads as true only for the text "true" in any case; a missing header
                    // gives false.
                    boolean abort = Boolean.parseBoolean(request.getRequestHeaders().get("isFail"));
                    int numTiles = Integer.parseInt(request.getRequestHeaders().get("numTiles"));
                    synchronized (printLock) {
                        // Blocks this request thread until print.numTiles reaches the count the
                        // page sent, re-checking after each notify from printTile. This way
                        // endPrintPage runs only once the counter shows all tiles. Interrupts are
                        // ignored and the loop checks again.
                        while (print.numTiles < numTiles) {
                            try {
                                printLock.wait();
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                        print.endPrintPage(numTiles, abort);
                    }

                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream(new byte[0]));
                }

                // Returning null lets the WebView load every other URL itself.
                return null; // other requests
            }
        });

        // Loaded after the bridge and client are installed, so the page's first requests and
        // bridge calls are already handled.
        webView.loadUrl("file:///android_asset/www/Omber.html");

        // exclude a small area near the right edge from system gestures,
        // scaled by the webview's scale
        webView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Recomputed on every layout pass, so the excluded strip follows size and zoom
            // changes. With w=1000, h=2000 and scale 2, the rect is left 900, top 1626, right
            // 1000, bottom 1750: a 100 by 124 pixel band at the right edge.
            int w = webView.getWidth();
            int h = webView.getHeight();
            double s = webView.getScale();
            ViewCompat.setSystemGestureExclusionRects(webView,
                    Collections.singletonList(new Rect((int) (w - 50*s),
                                                       (int) (h - 187*s),
                                                       w, (int)(h - 125*s))));
        });

        // Enumerates fonts asynchronously from the cache dir and the app's external "fonts"
        // folder. The callback stores the result and notifies the page only if it has defined
        // invokeFontsEnumerated; otherwise the page can poll getFontsJson.
        new FontEnumerator(new FontEnumerator.Callback() {
            @Override
            public void callback(String fontsOutput) {
                if (fontsOutput == null)
                    fontsOutput = "";
                fontsJson = fontsOutput;
                webView.evaluateJavascript("if (window.invokeFontsEnumerated) window.invokeFontsEnumerated()", null);
            }
        }, getCacheDir(), new File(getExternalFilesDir(null), "fonts"))
                .execute();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mirrors the restore in onCreate; keep the key list in step with both readers.
        outState.putParcelable(STATE_BUNDLE_KEY_FILENAME, fileUri);
        outState.putString(STATE_BUNDLE_KEY_TEMPLATENAME, templateName);
        outState.putString(STATE_BUNDLE_KEY_TUTORIALNAME, tutorialName);
        outState.putBoolean(STATE_BUNDLE_KEY_FILELOADED, fileWasLoaded);
        outState.putString(STATE_BUNDLE_KEY_FILEEXPORTEDTOSAF, fileNameExportedToSAF);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Repeats the onCreate restore. It runs after onStart, so the fields end up equal to the
        // bundle either way.
        fileUri = savedInstanceState.getParcelable(STATE_BUNDLE_KEY_FILENAME);
        templateName = savedInstanceState.getString(STATE_BUNDLE_KEY_TEMPLATENAME);
        tutorialName = savedInstanceState.getString(STATE_BUNDLE_KEY_TUTORIALNAME);
        fileWasLoaded = savedInstanceState.getBoolean(STATE_BUNDLE_KEY_FILELOADED);
        fileNameExportedToSAF = savedInstanceState.getString(STATE_BUNDLE_KEY_FILEEXPORTEDTOSAF);
    }

    @Override
    protected void onPause() {
        super.onPause();

        WebView webView = findViewById(R.id.webview);
        // Asks the page to save on every pause. Any write the page attempts through save or
        // saveThumbnailPng is refused unless fileWasLoaded is true.
        webView.evaluateJavascript("window.invokeSaveDrawingAndThumbnail()", null);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Result of openImageDialog. Records the picked image's type, display name and bytes, then
        // calls the page's done callback so it can fetch them. A cancelled pick, where resultCode
        // is not RESULT_OK, calls nothing.
        if (requestCode == OPEN_IMAGE_DIALOG_REQUEST_CODE && resultCode == RESULT_OK) {
            WebView webView = findViewById(R.id.webview);

            // This is the path where we process the selected document.
            if (resultData != null) {
                Uri uri = resultData.getData();
                openImageDialogMimeType = getContentResolver().getType(uri);
                try {
                    // retrieve file name
                    try (Cursor cursor = getContentResolver()
                            .query(uri, null, null, null, null, null)) {
                        // Without a row, the display name stays null, as openImageDialog left it.
                        if (cursor != null && cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                            openImageDialogFileName = cursor.getString(nameIndex);
                        }
                    }
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                    // A provider without a DISPLAY_NAME column makes getColumnIndexOrThrow throw.
                    // Returning here skips the done callback, so the page sees the same outcome as
                    // a cancelled pick.
                    return; // bail out, indicate no file was chosen by the user.
                }

                // read the picked file directly from the Uri
                try (InputStream fileStream = getContentResolver().openInputStream(uri)) {
                    // The callback fires only after the whole file is in memory. A read failure
                    // leaves the data null and the page is never called.
                    openImageDialogData = FileManagement.readInputStream(fileStream);
                    webView.evaluateJavascript("window.invokeOpenImageDialogDoneCallback()", null);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == EXPORT_FILE_SAF_REQUEST_CODE && resultCode == RESULT_OK) {
            // This is the path where we process the results of exporting a file
            if (resultData == null)
                return;

            // Copies the temporary file recorded by exportFile into the document the user just
            // created. A failure is reported only by a toast; the page is not told.
            Uri uri = resultData.getData();
            try {
                FileManagement.copyOutFile(this, new File(fileNameExportedToSAF), uri);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Problem encountered when trying to copy out file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called once in onCreate; an override returns the object the page will see as AndroidBridge.
     */
    protected OmberJsBridge createAndroidJsBridge() {
        return new OmberJsBridge();
    }

    /**
     * Passed to FileProvider.getUriForFile, which throws unless a provider with this authority is
     * declared and its paths include the files handed to exportFile and shareFiles.
     */
    String getFileProviderAuthority() {
        return "com.drararo.omber.fileprovider";
    }

    /**
     * JavaScript calls these methods on a WebView background thread, not the UI thread. That is
     * why the picker, export, share and short toast methods post their work with runOnUiThread.
     */
    class OmberJsBridge {
        @JavascriptInterface public void exit() {
            // Close the activity.
            DrawActivityBase.this.finish();
        }

        @JavascriptInterface public String getDocumentDisplayName() {
            return FileManagement.getDocumentDisplayName(DrawActivityBase.this, fileUri);
        }

        @JavascriptInterface
        public String load() {
            // Null tells the page there is no drawing to load: no Uri, an empty file, a missing
            // file or a read error.
            if (fileUri == null)
                return null;
            try {
                String data = new String(FileManagement.readUri(DrawActivityBase.this, fileUri),
                        StandardCharsets.UTF_8);
                if (data.isEmpty())
                    return null;
                return data;
            } catch (FileNotFoundException e) {
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The page reports whether it parsed the drawing. Success enables saving; failure shows a
         * toast and closes the editor without saving.
         */
        @JavascriptInterface public void notifyLoadStatus(boolean result) {
            fileWasLoaded = result;
            if (!result) {
                Toast.makeText(DrawActivityBase.this, "Encountered problem when loading the drawing", Toast.LENGTH_LONG).show();
                DrawActivityBase.this.finish();
            }
        }

        /**
         * Templates are bundled assets under www/: templateName x opens asset "www/x". No name or
         * any read error yields null.
         */
        @JavascriptInterface public String loadTemplate() {
            if (templateName == null)
                return null;

            String data = null;
            try (InputStream stream = getAssets().open("www/"
                    + templateName)) {
                data = new String(FileManagement.readInputStream(stream), StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }

        /**
         * Returns the tutorial name from the intent or saved state, or null when none was
         * requested.
         */
        @JavascriptInterface public String checkForTutorialRequest() {
            if (tutorialName != null)
                return tutorialName;
            return null;
        }

        @JavascriptInterface public boolean save(String saveData) {
            if (!fileWasLoaded)
                return false;
            return FileManagement.saveOmberDrawingSafe(DrawActivityBase.this, fileUri, saveData);
        }

        /**
         * Uses the same fileWasLoaded gate as save. The base64 string is passed on to
         * FileManagement undecoded.
         */
        @JavascriptInterface public boolean saveThumbnailPng(String base64data) {
            if (!fileWasLoaded)
                return false;

            return FileManagement.saveOmberThumbnail(fileUri, base64data);
        }

        /**
         * Returns null at once. The pick result arrives later in onActivityResult, which calls
         * window.invokeOpenImageDialogDoneCallback. The name and data are cleared first, so a
         * cancelled or failed pick gives null instead of the previous image.
         */
        @JavascriptInterface public String openImageDialog() {
            DrawActivityBase.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openImageDialogFileName = null;
                    openImageDialogData = null;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, OPEN_IMAGE_DIALOG_REQUEST_CODE);
                }
            });
            return null;
        }

        @JavascriptInterface
        public String getOpenImageDialogFileName() {
            return openImageDialogFileName;
        }

        @JavascriptInterface
        public String getOpenImageDialogMimeType() {
            return openImageDialogMimeType;
        }

        @JavascriptInterface
        public String getOpenImageDialogDataBase64() {
            // NO_WRAP keeps the whole encoding on one line, with no newline characters for the
            // page to strip.
            if (openImageDialogData == null)
                return null;
            return Base64.encodeToString(openImageDialogData, Base64.NO_WRAP);
        }

        /**
         * Decodes the base64 data into a file in the "share" folder of the external cache,
         * replacing any existing file, and returns its canonical path for exportFile or
         * shareFiles. A name that resolves outside that folder, such as "../x.png", returns null,
         * as does any write error.
         */
        @JavascriptInterface
        public String saveToTemporaryFileForSharing(String fileName, String base64data) {
            File externalCacheDir = getExternalCacheDir();
            File shareDir = new File(externalCacheDir, "share");
            // The return value is ignored: if the folder already exists, mkdir does nothing and
            // the write still proceeds.
            shareDir.mkdir();

            try {
                File file = new File(shareDir, fileName);
                String shareDirPath = shareDir.getCanonicalPath();
                if (!file.getCanonicalPath().startsWith(shareDirPath + File.separator)) {
                    return null;
                }
                try (OutputStream out = new FileOutputStream(file, false)) {
                    byte[] data = Base64.decode(base64data, Base64.DEFAULT);
                    out.write(data);
                }
                return file.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Remembers the path and opens a create-document picker suggesting the same file name. The
         * actual copy happens in onActivityResult under EXPORT_FILE_SAF_REQUEST_CODE.
         */
        @JavascriptInterface
        public void exportFile(String canonicalFileName, String mimeType) {
            DrawActivityBase.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // prepare some data about the shared file
                    File file = new File(canonicalFileName);
                    // result unused; checks that the file is covered by the file provider
                    FileProvider.getUriForFile(DrawActivityBase.this,
                            getFileProviderAuthority(), file);

                    Intent newFileIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    newFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    newFileIntent.setType(mimeType);
                    newFileIntent.putExtra(Intent.EXTRA_TITLE, file.getName());
                    fileNameExportedToSAF = canonicalFileName;
                    startActivityForResult(newFileIntent, EXPORT_FILE_SAF_REQUEST_CODE);
                }
            });
        }

        @JavascriptInterface
        public void shareFiles(String intentTitle, String[] canonicalFileNames, String[] mimeTypes) {
            DrawActivityBase.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // prepare some data about the shared files
                    ArrayList<Uri> fileDataUris = new ArrayList<>();
                    for (String canonicalFileName : canonicalFileNames) {
                        File file = new File(canonicalFileName);
                        Uri fileUri = FileProvider.getUriForFile(DrawActivityBase.this,
                                getFileProviderAuthority(), file);
                        fileDataUris.add(fileUri);
                    }

                    // construct intent with data and launch the share
                    Intent intent = new Intent();
                    if (canonicalFileNames.length == 1) {
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, fileDataUris.get(0));
                        intent.setType(mimeTypes[0]);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileDataUris);
                        intent.setType("image/*");
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    Intent shareIntent = Intent.createChooser(intent, "Share to...");
                    startActivity(shareIntent);
                }
            });
        }

        /**
         * The clip declares only the given type, so getClipboardOmberData and the getClipboard
         * request can recognize it later by hasMimeType.
         */
        @JavascriptInterface
        public void copyOmberDataToClipboard(String mimeType, String data) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipDescription description = new ClipDescription("Omber", new String[] { mimeType });
            ClipData clip = new ClipData(description, new ClipData.Item(data));
            clipboard.setPrimaryClip(clip);
        }

        /**
         * Returns text only when the primary clip declares mimeType and has at least one item;
         * otherwise null.
         */
        @JavascriptInterface
        public String getClipboardOmberData(String mimeType) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            if (!clipboard.hasPrimaryClip())
                return null;

            if (!clipboard.getPrimaryClipDescription().hasMimeType(mimeType))
                return null;

            if (clipboard.getPrimaryClip().getItemCount() < 1)
                return null;

            return clipboard.getPrimaryClip().getItemAt(0).coerceToText(DrawActivityBase.this).toString();
        }

        /**
         * The store calls are accepted but do nothing: both getters return null and both actions
         * are no-ops.
         */
        @JavascriptInterface
        public String getProductsJson() {
            // purchases not supported here
            return null;
        }

        @JavascriptInterface
        public String getPurchasesJson() {
            // purchases not supported here
            return null;
        }

        @JavascriptInterface
        public void initiateSubscribe(String productId) {
            // purchases not supported here
        }

        @JavascriptInterface
        public void requestStoreReload() {
            // purchases not supported here
        }

        /**
         * Null until font enumeration completes; see fontsJson.
         */
        @JavascriptInterface
        public String getFontsJson() {
            return fontsJson;
        }

        /**
         * A missing key yields null rather than an empty string.
         */
        @JavascriptInterface
        public String getFromAndroidPrefsStorage(String key) {
            SharedPreferences prefs =
                    getSharedPreferences(OMBER_PREFS_FILE_NAME, Context.MODE_PRIVATE);
            return prefs.getString(key, null);
        }

        /**
         * apply writes to disk asynchronously but updates the in-memory copy at once, so a
         * following get returns the new value.
         */
        @JavascriptInterface
        public void setToAndroidPrefsStorage(String key, String value) {
            SharedPreferences prefs =
                    getSharedPreferences(OMBER_PREFS_FILE_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString(key, value)
                    .apply();
        }

        @JavascriptInterface
        public void removeFromAndroidPrefsStorage(String key) {
            SharedPreferences prefs =
                    getSharedPreferences(OMBER_PREFS_FILE_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .remove(key)
                    .apply();
        }

        @JavascriptInterface
        public void showShortToast(final String message) {
            DrawActivityBase.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DrawActivityBase.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Any URL the page passes goes to whichever app handles ACTION_VIEW for it.
         */
        @JavascriptInterface
        public void openUrl(final String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        /**
         * Shows the print options first. Only when the user confirms does the callback create the
         * PrintContext and submit the job, both under printLock, so tile requests and
         * isPrintCancelled see a complete context. The framework's layout and write callbacks also
         * lock printLock, which serializes them with printTile and endPrint.
         */
        @JavascriptInterface
        public void startPrint() {
            final PrintOptionsDialogFragment dialog = new PrintOptionsDialogFragment();
            dialog.setOnPrintCallback(new Runnable() {
                @Override
                public void run() {
                    synchronized (printLock) {
                        print = PrintContext.startPrint(dialog.isSelectedOnly(), dialog.isCenter(), dialog.isFit(),
                                dialog.getExtraMargins());
                        print.createJob(DrawActivityBase.this, new PrintDocumentAdapter() {
                            @Override
                            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                                synchronized (printLock) {
                                    print.onLayout(DrawActivityBase.this, oldAttributes, newAttributes, cancellationSignal, callback, metadata);
                                }
                            }

                            @Override
                            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                                synchronized (printLock) {
                                    print.onWrite(DrawActivityBase.this, pages, destination, cancellationSignal, callback);
                                }
                            }
                        });
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "PrintOptions");
        }

        /**
         * Returns false before any print has started.
         */
        @JavascriptInterface
        public boolean isPrintCancelled() {
            synchronized (printLock) {
                return print != null && print.isCanceled;
            }
        }

        /**
         * Needs the startPrint callback to have set print first.
         */
        @JavascriptInterface
        public String getPrintSettingsJson() {
            synchronized (printLock) {
                return print.getPrintSettingsJson();
            }
        }
    }
}
