/*
 * Shows the app's drawings in a WebView gallery page and carries out the page's requests to
 * create, open, rename, delete, duplicate, share and export them. The page reads the list in
 * `files` through the GalleryJsBridge methods exposed as "AndroidBridge", and each action that
 * changes the folder ends in reloadGallery, which rebuilds the list and calls `window.reload()` in
 * the page. A FileObserver, which watches only between onResume and onPause, also triggers that
 * reload, debounced by a shared flag. Storage-access picker results come back through
 * onActivityResult, keyed by the two request codes.
 */
package com.drararo.omber.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.drararo.omber.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class GalleryActivityBase extends AppCompatActivity {
    /**
     * Request codes that onActivityResult matches: 1000 for the open picker and 1001 for the
     * export (create-document) picker.
     */
    static final int ACTIVITY_RESULT_OPEN_SAF = 1000;
    static final int ACTIVITY_RESULT_COPYOUT_SAF = 1001;
    /**
     * MIME type given to the create-document picker when a drawing is exported.
     */
    static final String OMBER_MIME_TYPE = "application/x.drararo.omber";
    /**
     * Preferences key for a counter that onResume increments on every resume, not only on a cold
     * start.
     */
    static final String SHARED_PREFS_APP_START_COUNT_KEY = "omberAppStartCount";
    /**
     * Bundle key that keeps copyOutSourceFileName across activity recreation while the export
     * picker is showing.
     */
    static final String STATE_BUNDLE_KEY_COPYOUT_SOURCE = "com.drararo.omber.gallery.copyout.source";

    /**
     * Watches the external files folder; it is created in onCreate, started in onResume and
     * stopped in onPause.
     */
    FileObserver fileObserver;
    /**
     * Created in onCreate on the main thread, so the debounce runnables posted from the observer's
     * thread run on the main thread.
     */
    Handler fileObserverHandler;
    /**
     * Drawings sorted newest first; resetFileList replaces it, and the bridge's getNumFiles and
     * getFileName read it by index.
     */
    File[] files;

    /**
     * Set by each file event and cleared by resetFileList, so only the first delayed check after a
     * burst of events reloads the gallery.
     */
    boolean fileReloadRequested = false;
    Object fileReloadRequestedLock = new Object();

    /**
     * Name of the drawing chosen for export, stored before the picker opens and read when its
     * result arrives.
     */
    String copyOutSourceFileName = null;

    /**
     * Pending actions keyed by permission request code, so onRequestPermissionsResult can find and
     * run the one that was waiting.
     */
    Map<Integer,Runnable> runWithPermission = new HashMap<>();
    /**
     * Request codes start at 20 and rise by one each time, which keeps them apart from the picker
     * codes 1000 and 1001.
     */
    int nextPermissionId = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Remote WebView inspection is turned on only for debuggable builds.
        if ((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0)
            WebView.setWebContentsDebuggingEnabled(true);

        // Restores the pending export name when the activity is recreated; onRestoreInstanceState
        // restores it again later.
        if (savedInstanceState!=null) {
            copyOutSourceFileName = savedInstanceState.getString(STATE_BUNDLE_KEY_COPYOUT_SOURCE);
        }

        WebView myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAllowFileAccessFromFileURLs(true);

        // Dark mode applies only to the page's own dark theme, and only when the system UI is in
        // night mode; it needs both features to be supported.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)&&
                WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDarkStrategy(myWebView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            if ((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES)
                WebSettingsCompat.setForceDark(myWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                else WebSettingsCompat.setForceDark(myWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
        }

        // Exposes the bridge to the page's JavaScript under the name AndroidBridge; its methods
        // run on a WebView background thread, not the UI thread.
        myWebView.addJavascriptInterface(new GalleryJsBridge(), "AndroidBridge");

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                if("file".equals(scheme)) {
                    // Local files are loaded in this WebView
                    return false;
                }
                // Other schemes get the default handling
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // App-specific external folder that holds the drawings, their .png thumbnails and the
        // fonts folder.
        File dir = getExternalFilesDir(null);

        fileObserverHandler = new Handler();

        // Only creation, move-in and finished writes trigger a reload; deletes and renames done in
        // this activity call reloadGallery themselves.
        fileObserver = new FileObserver(dir.getAbsolutePath(),
            FileObserver.CREATE|FileObserver.MOVED_TO|FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, @Nullable String path) {
                // Called on the observer's own thread, so the flag is guarded by the lock.
                synchronized (fileReloadRequestedLock) {
                    fileReloadRequested = true;
                }
                // Debounces bursts: each event posts a check one second later. The first check to
                // find the flag set reloads, and since reloadGallery runs on the main thread it
                // clears the flag at once, so later checks from the same burst return without
                // reloading.
                fileObserverHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    synchronized (fileReloadRequestedLock) {
                        if (!fileReloadRequested) return;
                    }
                    reloadGallery();
                    }
                }, 1000);
            }
        };

        try {
            // Makes sure a fonts subfolder exists; a folder that already exists or any exception
            // is ignored.
            File fontsDir = new File(dir, "fonts");
            fontsDir.mkdir();
        } catch(Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gallery_menu, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt before the page loads, so the page's first calls to getNumFiles and
        // getFileName see current files.
        resetFileList();
        // Watching only while resumed means changes made elsewhere, such as by the drawing screen,
        // are caught by this resetFileList rather than by the observer.
        fileObserver.startWatching();
        WebView wv = findViewById(R.id.webview);
        // Reloading the page on every resume refreshes names and thumbnails after returning from
        // editing.
        wv.loadUrl("file:///android_asset/www/Gallery.html");

        // The counter lives in the preferences file shared with DrawActivityBase.
        SharedPreferences sharedPref = getSharedPreferences(DrawActivityBase.OMBER_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        int appStartCount = sharedPref.getInt(SHARED_PREFS_APP_START_COUNT_KEY, 0);
        ++appStartCount;
        sharedPref.edit().putInt(SHARED_PREFS_APP_START_COUNT_KEY, appStartCount).apply();

        // Equality means the review dialog appears only once, on the 16th resume; later resumes go
        // past 16 and never match again.
        if (appStartCount==16) {
            requestReview();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // May store null when no export is pending.
        outState.putString(STATE_BUNDLE_KEY_COPYOUT_SOURCE, copyOutSourceFileName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        copyOutSourceFileName = savedInstanceState.getString(STATE_BUNDLE_KEY_COPYOUT_SOURCE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops file events while the activity is paused; onResume rebuilds the list anyway.
        fileObserver.stopWatching();
    }

    /**
     * Runs the action at once if the permission is already granted, otherwise asks for it and
     * parks the action under a fresh request code. For example, the first call uses code 20 and
     * the next uses 21.
     */
    private void runWithPermission(String permission, Runnable runnable) {
        int id = nextPermissionId;
        ++nextPermissionId;
        runWithPermission.put(id, runnable);
        // The action is registered before the check so that the request code is already mapped
        // when the system result arrives.
        if (ContextCompat.checkSelfPermission(this, permission)!=PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, id);
        } else {
            // Already granted, so the parked entry is dropped and the action runs synchronously.
            runWithPermission.remove(id);
            runnable.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Removing the entry means each action runs at most once; codes that this map never issued
        // are ignored.
        Runnable r = runWithPermission.remove(requestCode);
        if (r==null) return;
        boolean success = true;
        // Every returned result must be a grant; one denial in the array stops the action from
        // running.
        for (int grantResult : grantResults) {
            success &= grantResult==PackageManager.PERMISSION_GRANTED;
        }
        if (success) r.run();
    }

    /**
     * Opens the system document picker for any file type; the chosen URI arrives in
     * onActivityResult under ACTIVITY_RESULT_OPEN_SAF.
     */
    public void onMenuOpenOutsideFile(MenuItem menuItem) {
        try {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, ACTIVITY_RESULT_OPEN_SAF);
        } catch (RuntimeException e) { Toast.makeText(this, "Problem encountered when trying to open files", Toast.LENGTH_SHORT).show(); }
    }

    public void onMenuEmailFeedback(MenuItem menuItem) {
        emailFeedback();
    }

    public void onMenuManageFonts(MenuItem menuItem) {
        try {
            startActivity(new Intent(this, FontsActivity.class));
        } catch (RuntimeException e) { e.printStackTrace(); }
    }

    /**
     * Review prompt with three choices: open the store page, send feedback by email, or skip,
     * which does nothing.
     */
    void requestReview() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.request_review_msg)
               .setTitle(R.string.request_review_title)
               .setPositiveButton(R.string.request_review_menu_option_review, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       launchReviewScreen();
                   }
               })
                .setNeutralButton(R.string.request_review_menu_option_feedback, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        emailFeedback();
                    }
                })
                .setNegativeButton(R.string.request_review_menu_option_skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Eh, maybe later...
                    }
                })
               ;
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Prepares a mailto intent with a preset recipient and subject.
     */
    void emailFeedback() {
        Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"Feedback for Omber on Android <feedback@mail.example>"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        // Starts the intent only when some app can handle it, so a device without a mail app does
        // nothing instead of throwing.
        if (intent.resolveActivity(getPackageManager())!=null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers and any other request codes are ignored.
        if (requestCode == ACTIVITY_RESULT_OPEN_SAF && resultCode == Activity.RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using data.getData().
            if (data == null) return;
            Uri uri = data.getData();
            try {
            // The picked document URI is handed to the drawing screen, which is given the same
            // extra key that local drawings use.
            Intent intent = new Intent(this, DrawActivity.class);
            intent.putExtra(DrawActivityBase.FILE_MESSAGE, uri);
            startActivity(intent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else if (requestCode == ACTIVITY_RESULT_COPYOUT_SAF && resultCode == Activity.RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using data.getData().
            if (data == null) return;
            // Export result: the drawing saved in copyOutSourceFileName is copied into the
            // document the user just created.
            Uri uri = data.getData();
            File dir = getExternalFilesDir(null);
            try {
                // Depends on copyOutFile having stored the source name first; onSaveInstanceState
                // keeps it if the activity was recreated in between.
                FileManagement.copyOutFile(this, new File(dir, copyOutSourceFileName), uri);
            } catch(IOException e) {
                Toast.makeText(this, "Problem encountered when trying to copy out file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens this package's store page through a market: URI, only if some app can resolve it.
     */
    void launchReviewScreen() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // The store page opens as a separate document task and is not kept in history once the
        // user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (goToMarket.resolveActivity(getPackageManager())!=null) {
            startActivity(goToMarket);
        }
    }

    /**
     * Rebuilds `files` from the drawings folder, keeping names that end in .omber, and sorts them
     * with the newest first.
     */
    void resetFileList() {
        synchronized (fileReloadRequestedLock) {
            // Clearing the flag first makes any pending debounce checks return without reloading
            // again.
            fileReloadRequested = false;
        }
        File dir = getExternalFilesDir(null);
        this.files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".omber");
            }
        });
        // listFiles returns null when the folder cannot be listed, and an empty array keeps the
        // bridge's length and index reads working.
        if (this.files==null) this.files = new File[0];
        // The comparison is negated so that newer files come first: with times 200 and 100,
        // Long.compare gives 1, which becomes -1, so the 200 file sorts ahead.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return -Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
    }

    /**
     * May be called from the bridge thread or from the main thread; it moves to the UI thread
     * because both the list and the WebView are touched there.
     */
    void reloadGallery() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetFileList();
                WebView wv = findViewById(R.id.webview);
                // Asks the page to re-query the bridge after the list has been rebuilt.
                wv.evaluateJavascript("window.reload()", null);
            }
        });
    }

    /**
     * Strips the six-character .omber suffix when it is present, so "Sketch.omber" becomes
     * "Sketch"; other names are returned unchanged.
     */
    String omberFileNameToDisplayName(String fileName) {
        if (fileName.endsWith(".omber")) return fileName.substring(0,fileName.length()-6);
        return fileName;
    }

    /**
     * Adds the suffix back unconditionally, so "Sketch" becomes "Sketch.omber".
     */
    String omberDisplayNameToFileName(String displayName) {
        return displayName+".omber";
    }

    /**
     * Methods the gallery page calls through AndroidBridge; any that start activities or show
     * dialogs post that work to the UI thread.
     */
    class GalleryJsBridge {
        /**
         * Creates an empty drawing file and opens it in the drawing screen by its file URI.
         */
        @JavascriptInterface
        public void createNewFile() {
            try {
                File dir = getExternalFilesDir(null);

                // The path comes from FileManagement for the drawings folder with the .omber
                // suffix; the file is created on this bridge thread before the drawing screen
                // opens.
                final String fileName = FileManagement.findUniqueTimestampFileName(dir, ".omber");
                File file = new File(fileName);
                file.createNewFile();
                // Activity start is posted to the UI thread because bridge methods run on a
                // background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(GalleryActivityBase.this, DrawActivity.class);
                        intent.putExtra(DrawActivityBase.FILE_MESSAGE, Uri.fromFile(new File(fileName)));
                        startActivity(intent);
                    }
                });
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same as createNewFile, but the drawing screen also receives the template name the page
         * passed in.
         */
        @JavascriptInterface
        public void createFromTemplate(final String sampleFile) {
            try {
                File dir = getExternalFilesDir(null);

                final String fileName = FileManagement.findUniqueTimestampFileName(dir, ".omber");
                File file = new File(fileName);
                file.createNewFile();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(GalleryActivityBase.this, DrawActivity.class);
                        intent.putExtra(DrawActivityBase.FILE_MESSAGE, Uri.fromFile(new File(fileName)));
                        intent.putExtra(DrawActivityBase.TEMPLATE_MESSAGE, sampleFile);
                        startActivity(intent);
                    }
                });
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same as createNewFile, but the drawing screen also receives the tutorial name the page
         * passed in.
         */
        @JavascriptInterface
        public void startTutorial(final String tutorialFile) {
            try {
                File dir = getExternalFilesDir(null);

                final String fileName = FileManagement.findUniqueTimestampFileName(dir, ".omber");
                File file = new File(fileName);
                file.createNewFile();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(GalleryActivityBase.this, DrawActivity.class);
                        intent.putExtra(DrawActivityBase.FILE_MESSAGE, Uri.fromFile(new File(fileName)));
                        intent.putExtra(DrawActivityBase.TUTORIAL_MESSAGE, tutorialFile);
                        startActivity(intent);
                    }
                });
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens an existing drawing that the page names relative to the drawings folder.
         */
        @JavascriptInterface
        public void openFile(String fileName) {
            File dir = getExternalFilesDir(null);
            File file = new File(dir, fileName);
            try {
                Intent intent = new Intent(GalleryActivityBase.this, DrawActivity.class);
                intent.putExtra(DrawActivityBase.FILE_MESSAGE, Uri.fromFile(file));
                startActivity(intent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        /**
         * Zero before the first resetFileList has run.
         */
        @JavascriptInterface
        public int getNumFiles() {
            if (files==null) return 0;
            return files.length;
        }

        @JavascriptInterface
        public String getFileName(int index) {
            // An index at or past the end returns an empty string instead of throwing.
            if (files==null||index>=files.length) return "";
            return files[index].getName();
        }

        /**
         * Thumbnails sit next to the drawing, named after it with .png added, for example
         * "Sketch.omber.png"; returns null when there is none.
         */
        @JavascriptInterface
        public String getThumbnailDataUrlForFile(String fileName) {
            File dir = getExternalFilesDir(null);
            File file = new File(dir, fileName+".png");
            if (!file.exists()) return null;
            try {
                byte[] arr = FileManagement.readFile(file);
                // NO_WRAP keeps the Base64 text on one line, as a data URL needs.
                return "data:image/png;base64,"+Base64.encodeToString(arr, Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Shows a rename dialog prefilled with the display name, with all of the text selected.
         */
        @JavascriptInterface
        public void renameFile(final String fileName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                final EditText edittext = new EditText(GalleryActivityBase.this);
                edittext.setText(omberFileNameToDisplayName(fileName));
                edittext.setInputType(InputType.TYPE_CLASS_TEXT);
                edittext.selectAll();
                AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivityBase.this);
                builder.setMessage("Enter new name").setTitle("Rename").setView(edittext).setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File dir = getExternalFilesDir(null);
                        File oldFile = new File(dir, fileName);
                        File oldThumbnailFile = new File(dir, fileName+".png");
                        // The typed text always gets .omber appended, so typing "Tree" renames the
                        // drawing to "Tree.omber".
                        String newFilename = omberDisplayNameToFileName(edittext.getText().toString());
                        File newFile = new File(dir, newFilename);
                        File newThumbnailFile = new File(dir, newFilename+".png");
                        // An existing drawing with the target name is never overwritten; the user
                        // gets a toast instead.
                        if (newFile.exists()) {
                            Toast.makeText(GalleryActivityBase.this, "There is already a drawing with that name", Toast.LENGTH_SHORT).show();
                        } else {
                            oldFile.renameTo(newFile);
                            // The thumbnail is renamed along with the drawing so that the gallery
                            // still finds it under the new name.
                            oldThumbnailFile.renameTo(newThumbnailFile);
                        }
                        // The gallery reloads whether or not the rename happened.
                        reloadGallery();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                }
            });
        }

        /**
         * Asks for confirmation on the UI thread, then deletes the thumbnail and the drawing and
         * reloads the gallery.
         */
        @JavascriptInterface
        public void deleteFile(final String fileName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivityBase.this);
                builder.setMessage("Are you sure you want to delete the file "+omberFileNameToDisplayName(fileName)+"?").setTitle("Delete Drawing").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File dir = getExternalFilesDir(null);
                        File file = new File(dir, fileName);
                        File thumbnailFile = new File(dir, fileName+".png");
                        thumbnailFile.delete();
                        file.delete();
                        reloadGallery();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                }
            });
        }

        /**
         * Copies a drawing and its thumbnail under a new name built from the display name plus "
         * Copy".
         */
        @JavascriptInterface
        public void duplicateFile(String fileName) {
            try {
                String newDisplayName = omberFileNameToDisplayName(fileName);
                File dir = getExternalFilesDir(null);
                // FileManagement picks a variation of "Name Copy" using a space separator and the
                // .omber suffix; the result is a full path inside the drawings folder.
                String fullName = FileManagement.findUniqueVariation(new File(dir, newDisplayName+" Copy").getPath(), " ", ".omber");
                File oldFile = new File(dir, fileName);
                File oldThumbnailFile = new File(dir, fileName+".png");
                File newFile = new File(fullName);
                File newThumbnailFile = new File(fullName+".png");
                FileManagement.copyFile(oldFile, newFile);
                // The thumbnail is copied after the drawing, so if this copy fails the drawing
                // copy is kept and the toast is shown.
                FileManagement.copyFile(oldThumbnailFile, newThumbnailFile);
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GalleryActivityBase.this, "Encountered a problem making a copy", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }
            // Reloads even after a failure, so any partial copy still shows up.
            reloadGallery();
        }

        /**
         * Remembers the source drawing, then asks the user, through the create-document picker,
         * where to save a copy; onActivityResult does the copy.
         */
        @JavascriptInterface
        public void copyOutFile(String fileName) {
            try {
                copyOutSourceFileName = fileName;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(OMBER_MIME_TYPE);
                // Normalises the suggested title so that it ends in .omber: "a.omber" stays
                // "a.omber" and "notes" becomes "notes.omber".
                intent.putExtra(Intent.EXTRA_TITLE, omberDisplayNameToFileName(omberFileNameToDisplayName(fileName)));
                startActivityForResult(intent, ACTIVITY_RESULT_COPYOUT_SAF);

            } catch (RuntimeException e) {
                Toast.makeText(GalleryActivityBase.this, "Problem encountered when trying to copy out file", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Shares a file from the drawings folder through a chooser, with a MIME type that the page
         * supplies.
         */
        @JavascriptInterface
        public void shareFile(String displayName, String fileName, String mimeType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    File dir = getExternalFilesDir(null);
                    File file = new File(dir, fileName);
                    // Turns the file into a content URI through the app's FileProvider authority,
                    // so that other apps can receive it.
                    Uri uri = FileProvider.getUriForFile(GalleryActivityBase.this, GalleryActivity.getFileProviderAuthority(), file);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType(mimeType);
                    // Gives the receiving app read access to that URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent shareIntent = Intent.createChooser(intent, "Share to...");
                    startActivity(shareIntent);
                }
            });
        }

    }
}
