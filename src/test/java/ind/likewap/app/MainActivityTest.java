/*
 * Robolectric tests of MainActivity. The activity holds a WebView (web) that loads HOME, a
 * progressBar, home, refresh, back, exit and downloads buttons, and url, fileName and directory
 * fields. launch builds a fresh activity for each test, and web is its ShadowWebView. Through the
 * shadow the tests call the installed WebViewClient, WebChromeClient and DownloadListener directly
 * and read loads, reloads and back calls. Each test covers one path: launch, buttons and progress,
 * outside links, exit and back key dialogs, and the two ways of opening FilesListActivity.
 */
package ind.likewap.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected both after launch and after the home button.
     */
    private static final String HOME = "http://ringtones.example/personalize_ring/index.php";
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.web);
    }

    /**
     * Same expression as in FilesListActivityTest, so files created here are the ones passed in
     * "values".
     */
    private File folder() {
        return activity.getExternalFilesDir(Environment.getExternalStorageDirectory() + File.separator + "Likewap");
    }

    /**
     * Idling runs anything the click posted before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void launchLoadsHomeWithJavaScriptAndInitsPush() throws Exception {
        assertEquals(HOME, web.getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        // isInitDone is not public, so it is reached by reflection; invoke(null) works because it
        // is static.
        Method initDone = OneSignal.class.getDeclaredMethod("isInitDone");
        initDone.setAccessible(true);
        assertTrue((Boolean) initDone.invoke(null));
    }

    @Test
    public void buttonsAndPageProgress() {
        // Another page is loaded first, so the HOME assertion shows the home button caused a new
        // load rather than relying on the one from launch.
        activity.web.loadUrl("http://ringtones.example/other.php");
        click(R.id.homeButton);
        assertEquals(HOME, web.getLastLoadedUrl());
        click(R.id.refreshButton);
        assertEquals(1, web.getReloadInvocations());

        View back = activity.findViewById(R.id.backButton);
        // With two history entries the WebView can go back, so the page start that follows is
        // expected to show the back button.
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory("http://ringtones.example/other.php");
        web.getWebViewClient().onPageStarted(activity.web, HOME, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        click(R.id.backButton);
        assertEquals(1, web.getGoBackInvocations());
        // After goBack one entry is left, and the next page start is expected to hide the back
        // button.
        web.getWebViewClient().onPageStarted(activity.web, HOME, null);
        assertEquals(View.GONE, back.getVisibility());
        // Progress from the chrome client is copied to the progressBar; finishing the page hides
        // the bar.
        web.getWebChromeClient().onProgressChanged(activity.web, 42);
        assertEquals(42, activity.progressBar.getProgress());
        web.getWebViewClient().onPageFinished(activity.web, HOME);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void linksOtherThanHttpGoToAnOutsideApp() {
        WebView view = activity.web;
        // For http and https the client returns false, so the WebView loads the page itself and no
        // activity starts.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://ringtones.example/a"));
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://ringtones.example/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other schemes return true and are passed on as a browsable ACTION_VIEW intent with the
        // same url.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:123"));
        Intent handedOn = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("tel:123", handedOn.getDataString());
        assertTrue(handedOn.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With checkActivities(true), startActivity throws when no app can handle the intent. The
        // test expects the url to be logged under the tag "url" and the activity to keep running.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "market:details?id=x"));
        assertEquals("market:details?id=x", ShadowLog.getLogsForTag("url").get(0).msg);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitButtonAsksBeforeFinishing() {
        // No leaves the activity running; the second round's Yes finishes it.
        click(R.id.exitButton);
        AlertDialog dialog = answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Are you sure you want exit?", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        click(R.id.exitButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackThenAsks() {
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory("http://ringtones.example/other.php");
        // With history present, back goes back in the WebView and shows no dialog.
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestDialog());

        // Other keys are not consumed, so the down event returns false.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(ShadowAlertDialog.getLatestDialog());

        // With one entry left, back shows the exit dialog instead; answering Yes finishes.
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Only the down event's result is returned; the up event completes the key pair before idling.
     */
    private boolean press(int keyCode) {
        boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
        return down;
    }

    @Test
    public void pageDownloadOpensDownloadsScreen() throws Exception {
        // Directory listing order is not fixed, so the names are sorted before comparing.
        new File(folder(), "a.mp3").createNewFile();
        new File(folder(), "b.mp3").createNewFile();
        String url = "http://ringtones.example/get.php?id=1";
        // The file name comes from the content disposition, "tone.mp3", not from the url, and the
        // directory ends in Likewap/tone.mp3.
        web.getDownloadListener().onDownloadStart(url, "agent",
                "attachment; filename=\"tone.mp3\"", "audio/mpeg", 10);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilesListActivity.class.getName(), intent.getComponent().getClassName());
        String[] names = intent.getStringArrayExtra("values");
        Arrays.sort(names);
        assertArrayEquals(new String[]{"a.mp3", "b.mp3"}, names);
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals("tone.mp3", intent.getStringExtra("fileName"));
        assertTrue(intent.getStringExtra("directory").endsWith("Likewap" + File.separator + "tone.mp3"));
        // After the intent is sent, the activity's url, fileName and directory are reset to empty
        // strings.
        assertEquals("", activity.url);
        assertEquals("", activity.fileName);
        assertEquals("", activity.directory);
    }

    @Test
    public void downloadsButtonOpensDownloadsScreenWithNothingToFetch() throws Exception {
        new File(folder(), "a.mp3").createNewFile();
        click(R.id.downloadsButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilesListActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"a.mp3"}, intent.getStringArrayExtra("values"));
        assertEquals("", intent.getStringExtra("url"));
        assertEquals("", intent.getStringExtra("fileName"));
        assertEquals("", intent.getStringExtra("directory"));
    }
}
