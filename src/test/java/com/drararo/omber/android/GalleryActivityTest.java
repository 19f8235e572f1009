/*
 * Robolectric tests of the gallery screen. Each test writes drawing files into the shared `dir`
 * and sets their modification times. It then calls `launch` and drives the screen through the same
 * `GalleryJsBridge` methods the web page calls, or through toolbar menu items. Results are checked
 * on disk, in dialogs and toasts, and in the intents the activity starts. Tests that involve
 * dialogs take them with `dialog()` and press buttons with `click()`, so queued main-thread work
 * runs between steps.
 */
package com.drararo.omber.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.drararo.omber.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class GalleryActivityTest extends AppTest {
    /**
     * `controller`, `activity` and `bridge` are only set by `launch`, so every test calls it
     * before touching them. The copy-out test replaces `controller` and `activity` after
     * recreating the screen.
     */
    ActivityController<GalleryActivity> controller;
    GalleryActivity activity;
    GalleryActivityBase.GalleryJsBridge bridge;
    /**
     * `setup()` takes the activity through create, start and resume, so the page is loaded and the
     * bridge is attached before it is read.
     */
    void launch() {
        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        activity = controller.get();
        bridge = bridge(activity);
    }

    WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Sets an explicit modification time so the gallery's newest-first order is fixed, whatever
     * order the files were written in.
     */
    File drawing(String name, String text, long modified) throws Exception {
        File file = write(new File(dir, name), text);
        file.setLastModified(modified);
        return file;
    }

    /**
     * Idles the main looper first, so a dialog posted by the preceding bridge call has been shown
     * before the latest dialog is read.
     */
    AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click, so work the button handler posts (file moves, toasts, started
     * intents) is done before the test checks it.
     */
    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    Intent nextStarted() {
        return nextStarted(activity);
    }

    /**
     * Fails unless the intent targets `DrawActivity`, then returns the file Uri passed in
     * `FILE_MESSAGE`.
     */
    Uri fileUriOf(Intent drawIntent) {
        assertEquals(DrawActivity.class.getName(), drawIntent.getComponent().getClassName());
        return drawIntent.getParcelableExtra(DrawActivityBase.FILE_MESSAGE);
    }

    @Test
    public void openListsDrawingsNewestFirstAndReloadsWhenOneAppears() throws Exception {
        drawing("Old.omber", "o", 1_000_000L);
        drawing("New.omber", "n", 2_000_000L);
        // The `.png` file sits beside `New.omber` as its thumbnail, so it is not counted as a
        // drawing and makes the thumbnail data URL non-null.
        drawing("New.omber.png", "png", 3_000_000L);
        launch();
        assertEquals("file:///android_asset/www/Gallery.html", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(new File(dir, "fonts").isDirectory());
        // Two drawings, newest first: `New` (time 2,000,000) before `Old` (time 1,000,000). Index
        // 2 is past the end and yields an empty name rather than an error.
        assertEquals(2, bridge.getNumFiles());
        assertEquals("New.omber", bridge.getFileName(0));
        assertEquals("Old.omber", bridge.getFileName(1));
        assertEquals("", bridge.getFileName(2));
        assertTrue(bridge.getThumbnailDataUrlForFile("New.omber").startsWith("data:image/png;base64,"));
        assertNull(bridge.getThumbnailDataUrlForFile("Old.omber"));

        // The new file is stamped with the current time, so once the list reloads it sorts ahead
        // of the older ones.
        drawing("Appeared.omber", "a", System.currentTimeMillis());
        // Polls up to 50 times, about five seconds of real time, until the page has been told to
        // reload. Each pass both sleeps the thread and advances the looper clock by a second, so a
        // delay measured either way can run out.
        for (int i = 0; i < 50 && !"window.reload()".equals(lastScript(activity)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertEquals("window.reload()", lastScript(activity));
        assertEquals("Appeared.omber", bridge.getFileName(0));
    }

    @Test
    public void newDrawingsFromNothingTemplateOrTutorialOpenTheDrawingScreen() {
        launch();
        bridge.createNewFile();
        bridge.createFromTemplate("Template.omber");
        bridge.startTutorial("Tutorial1");
        // The shadow hands out the started activities newest first.
        Intent third = nextStarted();
        Intent second = nextStarted();
        Intent first = nextStarted();
        // The blank drawing's file already exists, empty, before the drawing screen opens.
        File firstFile = new File(fileUriOf(first).getPath());
        assertTrue(firstFile.exists());
        assertEquals(0, firstFile.length());
        // The name is three hyphen-separated numbers, a space, then hours, two-digit minutes and
        // two-digit seconds marked `h`, `m` and `s`, with an optional `-number` suffix before
        // `.omber`.
        assertTrue(firstFile.getName().matches("\\d+-\\d+-\\d+ \\d+h\\d\\dm\\d\\ds(-\\d+)?\\.omber"));
        // Made within the same second or not, each drawing gets a file of its own.
        assertFalse(fileUriOf(second).equals(fileUriOf(first)));
        assertEquals("Template.omber", second.getStringExtra(DrawActivityBase.TEMPLATE_MESSAGE));
        assertEquals("Tutorial1", third.getStringExtra(DrawActivityBase.TUTORIAL_MESSAGE));
        // A tutorial also opens on a file that already exists.
        assertTrue(new File(fileUriOf(third).getPath()).exists());
    }

    @Test
    public void openFileStartsTheDrawingScreenOnThatFile() throws Exception {
        File file = drawing("Sketch.omber", "s", 1000L);
        launch();
        bridge.openFile("Sketch.omber");
        assertEquals(Uri.fromFile(file), fileUriOf(nextStarted()));
    }

    @Test
    public void renameMovesDrawingAndThumbnailUnlessTheNameIsTaken() throws Exception {
        drawing("A.omber", "a", 1000L);
        drawing("A.omber.png", "pa", 1000L);
        drawing("Taken.omber", "t", 1000L);
        launch();

        bridge.renameFile("A.omber");
        AlertDialog dialog = dialog();
        EditText edit = findEditText(dialog.getWindow().getDecorView());
        // The rename box starts with the current name without its `.omber` extension.
        assertEquals("A", edit.getText().toString());
        edit.setText("Taken");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Renaming onto an existing drawing is refused with a toast, and both files keep their
        // contents.
        assertEquals("There is already a drawing with that name", ShadowToast.getTextOfLatestToast());
        assertEquals("a", read(new File(dir, "A.omber")));
        assertEquals("t", read(new File(dir, "Taken.omber")));

        bridge.renameFile("A.omber");
        dialog = dialog();
        findEditText(dialog.getWindow().getDecorView()).setText("B");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A successful rename moves both the drawing and its `.png` thumbnail to the new base
        // name.
        assertFalse(new File(dir, "A.omber").exists());
        assertEquals("a", read(new File(dir, "B.omber")));
        assertEquals("pa", read(new File(dir, "B.omber.png")));
    }

    /**
     * Depth-first search over the view tree that returns the first `EditText` in child order, or
     * null when there is none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void deleteRemovesDrawingAndThumbnailOnlyWhenConfirmed() throws Exception {
        File file = drawing("D.omber", "d", 1000L);
        File thumbnail = drawing("D.omber.png", "p", 1000L);
        launch();
        bridge.deleteFile("D.omber");
        // Cancelling the delete dialog leaves both the drawing and its thumbnail in place.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists() && thumbnail.exists());
        bridge.deleteFile("D.omber");
        // Only the positive button deletes, and it removes the thumbnail along with the drawing,
        // leaving an empty list.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists() || thumbnail.exists());
        assertEquals(0, bridge.getNumFiles());
    }

    @Test
    public void duplicateCopiesWithThumbnailAndCountsUpTheName() throws Exception {
        drawing("X.omber", "x", 1000L);
        drawing("X.omber.png", "px", 1000L);
        drawing("Y.omber", "y", 1000L);
        launch();
        bridge.duplicateFile("X.omber");
        bridge.duplicateFile("X.omber");
        // The first copy is named `X Copy`. The second finds that taken and becomes `X Copy 1`.
        // Each copy gets its own copy of the thumbnail.
        assertEquals("x", read(new File(dir, "X Copy.omber")));
        assertEquals("px", read(new File(dir, "X Copy.omber.png")));
        assertEquals("x", read(new File(dir, "X Copy 1.omber")));
        assertEquals("px", read(new File(dir, "X Copy 1.omber.png")));

        // `Y` has no thumbnail, so duplicating it shows the problem toast while the drawing copy
        // itself is still written.
        bridge.duplicateFile("Y.omber");
        idle();
        assertEquals("Encountered a problem making a copy", ShadowToast.getTextOfLatestToast());
        assertEquals("y", read(new File(dir, "Y Copy.omber")));
    }

    @Test
    public void copyOutWritesTheDrawingIntoTheChosenDocumentAfterRecreation() throws Exception {
        drawing("Out.omber", "out", 1000L);
        // An empty file that stands as the document the user picks; the last assertion reads the
        // copied drawing back from it.
        File target = drawing("chosen.omber", "", 1000L);
        launch();
        bridge.copyOutFile("Out.omber");
        ShadowActivity.IntentForResult request = request(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("application/x.drararo.omber", request.intent.getType());
        assertEquals("Out.omber", request.intent.getStringExtra(Intent.EXTRA_TITLE));

        // The screen is destroyed and rebuilt from saved state before the result comes back. The
        // result therefore reaches a new activity, which must still know which drawing to copy
        // out.
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(GalleryActivity.class).setup(state);
        activity = controller.get();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(document("chosen.omber")));
        assertEquals("out", read(target));
    }

    @Test
    public void shareFileSendsAFileProviderUriInAChooser() throws Exception {
        drawing("S.omber", "s", 1000L);
        launch();
        // Arguments are title, file name and MIME type.
        bridge.shareFile("S", "S.omber", "application/x.drararo.omber");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(document("S.omber"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/x.drararo.omber", send.getType());
        // The share target is granted read access to the Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * `performIdentifierAction` returns true only when some handler took the item, so the
     * assertion proves the menu id is wired up.
     */
    void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    @Test
    public void menuOpenOutsideFileStartsTheDrawingScreenOnThePickedDocument() {
        launch();
        menu(R.id.openOutside);
        ShadowActivity.IntentForResult request = request(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // A cancelled pick starts nothing.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(nextStarted());
        Uri picked = document("picked.omber");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, fileUriOf(nextStarted()));
    }

    @Test
    public void menuEmailUsSendsMailOnlyWhenAnAppTakesIt() {
        launch();
        menu(R.id.emailUs);
        // With no app registered for `mailto:`, the menu item starts nothing. `handles` then
        // registers one, and the same item sends the mail.
        assertNull(nextStarted());
        handles(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        menu(R.id.emailUs);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {"Feedback for Omber on Android <feedback@mail.example>"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void menuManageFontsOpensTheFontManager() {
        launch();
        menu(R.id.manageFonts);
        assertEquals(FontsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Writes the stored start count with `commit()`, so it is on disk before the activity reads
     * it.
     */
    void startCount(int count) {
        RuntimeEnvironment.getApplication().getSharedPreferences("omber", 0).edit()
                .putInt(GalleryActivityBase.SHARED_PREFS_APP_START_COUNT_KEY, count).commit();
    }

    @Test
    public void reviewRequestShowsOnTheSixteenthStartOnly() {
        // With 14 stored, the launch makes the fifteenth start and shows no dialog. The pause and
        // resume make the sixteenth start and bring up the request.
        startCount(14);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().resume();
        AlertDialog dialog = dialog();
        // Registers a handler for the store link before the click, so the positive button has an
        // app to start.
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drararo.omberlite")));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.drararo.omberlite"), nextStarted().getData());
    }

    @Test
    public void reviewRequestFeedbackSendsMailAndSkipDoesNothing() {
        handles(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        startCount(15);
        launch();
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        // Resets the count to 15, so the next resume is again the sixteenth start and shows the
        // dialog a second time.
        startCount(15);
        controller.pause().resume();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(nextStarted());
    }
}
