/*
 * Resolves the launcher intent through the package manager, builds whatever activity it names and
 * runs it to resume. It then casts that screen's `AndroidBridge` interface to the gallery bridge,
 * so the launcher must be a gallery screen with a support action bar. The printed title, last
 * loaded page and drawing names all come from that resumed screen and its bridge.
 */
package com.drararo.omber.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.drararo.omber.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command, not a test: launches the manifest's MAIN/LAUNCHER activity under Robolectric,
 * as Android's launcher does, and prints what its screen holds. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent's component names the activity class. It is loaded by name and checked
        // to be an `Activity` before it is built.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        GalleryActivityBase.GalleryJsBridge bridge = (GalleryActivityBase.GalleryJsBridge)
                shadowOf(webView).getJavascriptInterface("AndroidBridge");
        System.out.println("Activity: " + launcher.getName());
        System.out.println("Title:    " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Page:     " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Drawings: " + bridge.getNumFiles());
        // Prints the list in the order the gallery's bridge gives it.
        for (int i = 0; i < bridge.getNumFiles(); i++) {
            System.out.println("  " + bridge.getFileName(i));
        }
    }
}
