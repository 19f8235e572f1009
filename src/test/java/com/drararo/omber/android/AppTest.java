package com.drararo.omber.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.drararo.omber.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * What the app's tests share: the app's folders, its FileProvider and the answers of other apps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String AUTHORITY = "com.drararo.omberlite.fileprovider";

    File dir;

    @Before
    public void setUpApp() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, which would outlive the
        // folders of an earlier test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** The drawing screen, started as the gallery starts it. */
    static ActivityController<DrawActivity> drawScreen(Uri drawing, String template, String tutorial) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawActivity.class)
                .putExtra(DrawActivityBase.FILE_MESSAGE, drawing)
                .putExtra(DrawActivityBase.TEMPLATE_MESSAGE, template)
                .putExtra(DrawActivityBase.TUTORIAL_MESSAGE, tutorial);
        return Robolectric.buildActivity(DrawActivity.class, intent).setup();
    }

    /** The object that the activity adds to its WebView as AndroidBridge. */
    @SuppressWarnings("unchecked")
    static <T> T bridge(Activity activity) {
        return (T) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("AndroidBridge");
    }

    /** The last script that the activity ran in its WebView. */
    static String lastScript(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript();
    }

    /** A document that a picker hands back: a file of the app's external files folder. */
    static Uri document(String name) {
        return Uri.parse("content://" + AUTHORITY + "/files/" + name);
    }

    /**
     * Another app's document provider, over the same folder: it gives no display name, and its "w"
     * keeps what lies past the new end, as some providers do.
     */
    public static class KeepingProvider extends ContentProvider {
        static MatrixCursor cursor;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {null});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getExternalFilesDir(null), uri.getLastPathSegment()),
                    "w".equals(mode) ? ParcelFileDescriptor.MODE_WRITE_ONLY : ParcelFileDescriptor.parseMode(mode));
        }
    }

    static Uri keeping(String name) {
        Robolectric.setupContentProvider(KeepingProvider.class, "keeping");
        return Uri.parse("content://keeping/" + name);
    }

    static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes another app take intents like this one. */
    static void handles(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The activity's newest request for a result; the shadow lists it as started too. */
    static ShadowActivity.IntentForResult request(Activity activity) {
        nextStarted(activity);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The page's request, as the WebView hands it to the activity's WebViewClient. */
    static WebResourceResponse intercept(WebView webView, String url, Map<String, String> headers) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }
}
