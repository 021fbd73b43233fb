/*
 * Robolectric tests of FilesListActivity, which is started by an intent carrying file names
 * ("values"), a url, a fileName and a directory. setUp takes the DownloadManager and its shadow,
 * so requests and statuses can be read and driven, and it picks the Likewap external folder where
 * the tests create files. It also takes the PrefManager that holds the four download id slots. The
 * tests check several things: names are split into Downloaded and Downloading lists and sorted; a
 * download is enqueued only when there is a url, a name inside the folder and a free slot; and
 * stored ids are reattached and freed as they end. They also check how tapping a row opens the
 * file and how one file or all files are deleted after a dialog.
 */
package ind.likewap.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FilesListActivityTest {
    private Context context;
    private DownloadManager downloadManager;
    private ShadowDownloadManager shadowDownloads;
    private File folder;
    private PrefManager prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowDownloads = shadowOf(downloadManager);
        // Robolectric hands out 0 first, which the app reads as a free slot.
        enqueue();
        // Same path expression as MainActivityTest.folder(), so files made here are the ones
        // MainActivity lists and the one the download request is aimed at.
        folder = context.getExternalFilesDir(Environment.getExternalStorageDirectory() + File.separator + "Likewap");
        prefs = new PrefManager(context);
    }

    private long enqueue() {
        return downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://x.example/other.mp3")));
    }

    /**
     * setup() runs create, start and resume, so the lists and any download are in place when this
     * returns; an empty url means there is nothing to fetch.
     */
    private FilesListActivity start(String url, String fileName, String... values) {
        Intent intent = new Intent(context, FilesListActivity.class)
                .putExtra("values", values).putExtra("url", url)
                .putExtra("fileName", fileName).putExtra("directory", "");
        return Robolectric.buildActivity(FilesListActivity.class, intent).setup().get();
    }

    /**
     * Gives null when the container holds no view, which lets tests check whether a fragment was
     * shown at all.
     */
    private ListView list(FilesListActivity activity, int container) {
        View fragment = activity.findViewById(container);
        return fragment == null ? null : (ListView) fragment.findViewById(R.id.listView);
    }

    /**
     * Builds each row through adapter.getView with no recycled view and reads its title, so the
     * array follows adapter order and shows the sorting.
     */
    private String[] shown(ListView list) {
        ListAdapter adapter = list.getAdapter();
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) adapter.getView(i, null, list).findViewById(R.id.textViewTitle)).getText().toString();
        }
        return names;
    }

    /**
     * Positions count in the sorted Downloaded list, so row 1 of "a.mp3", "b.mp3" is b.mp3.
     */
    private View row(FilesListActivity activity, int position) {
        ListView list = list(activity, R.id.downloaded_fragment);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Advances the main looper clock and runs what is due. DownloadProgressView queries at once
     * and then every 500 ms, so idle(1000) lets at least one status check run.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idling after the click lets the button's work, such as deleting and refreshing the list,
     * finish before the caller asserts; the dialog is returned so its message can be read
     * afterwards.
     */
    private AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle(0);
        return dialog;
    }

    /**
     * createNewFile leaves an existing file alone and its false result is ignored, so repeated
     * names are harmless.
     */
    private File file(String name) throws Exception {
        File file = new File(folder, name);
        file.createNewFile();
        return file;
    }

    @Test
    public void listsAreSplitTitledAndSorted() {
        // Names ending in "download" go to Downloading, the rest to Downloaded, each sorted: b, z,
        // a, c becomes a, b and c, z.
        FilesListActivity activity = start("", "", "b.mp3", "z.mp3download", "a.mp3", "c.mp3download");
        ListView downloaded = list(activity, R.id.downloaded_fragment);
        ListView downloading = list(activity, R.id.downloading_fragment);
        assertArrayEquals(new String[]{"a.mp3", "b.mp3"}, shown(downloaded));
        assertArrayEquals(new String[]{"c.mp3download", "z.mp3download"}, shown(downloading));
        assertEquals("Downloaded", ((TextView) activity.findViewById(R.id.downloaded_fragment)
                .findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Downloading", ((TextView) activity.findViewById(R.id.downloading_fragment)
                .findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void pageDownloadIsEnqueuedIntoTheFolderWithProgress() throws Exception {
        // Only b.mp3 is on disk; a.mp3 is the file being fetched, so it must not appear in the
        // Downloaded list yet.
        file("b.mp3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.web).getDownloadListener().onDownloadStart("http://x.example/a.mp3", "agent",
                "attachment; filename=\"a.mp3\"", "audio/mpeg", 10);
        Intent intent = shadowOf(main).getNextStartedActivity();
        FilesListActivity activity = Robolectric.buildActivity(FilesListActivity.class, intent).setup().get();

        // Two requests: setUp's placeholder with id 0 plus the one for a.mp3.
        assertEquals(2, shadowDownloads.getRequestCount());
        // The new download takes slot 1 because all slots are still 0.
        long id = prefs.getDownloadID1();
        DownloadManager.Request request = shadowDownloads.getRequest(id);
        assertEquals(new File(folder, "a.mp3"), new File(shadowOf(request).getDestination().getPath()));
        assertEquals(Uri.parse("http://x.example/a.mp3"), shadowOf(request).getUri());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(request).getNotificationVisibility());
        assertEquals("Downloaded started", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"b.mp3"}, shown(list(activity, R.id.downloaded_fragment)));
        assertNotNull(list(activity, R.id.downloading_fragment));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadProgressView).getVisibility());

        // Once the status is successful, the next poll reports success and slot 1 is set back to
        // 0.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idle(1000);
        assertEquals(0, prefs.getDownloadID1());
    }

    @Test
    public void nothingIsEnqueuedWithoutUrlOutsideTheFolderOrWithoutASlot() {
        // No url means nothing is enqueued; "../x.mp3" would land outside the folder, so it is
        // refused too, and the count stays at setUp's 1.
        start("", "", "b.mp3");
        start("http://x.example/x.mp3", "../x.mp3");
        assertEquals(1, shadowDownloads.getRequestCount());
        assertEquals(0, prefs.getDownloadID1());

        // Filling all four slots raises the count to 5; with no free slot the next start must not
        // add a sixth request.
        prefs.setDownloadID1(enqueue());
        prefs.setDownloadID2(enqueue());
        prefs.setDownloadID3(enqueue());
        prefs.setDownloadID4(enqueue());
        start("http://x.example/a.mp3", "a.mp3");
        assertEquals(5, shadowDownloads.getRequestCount());
    }

    @Test
    public void storedDownloadsAreReattachedAndFreedWhenTheyEnd() {
        // These get ids 1, 2 and 3, since setUp used 0.
        long done = enqueue(), failed = enqueue(), cancelled = enqueue();
        prefs.setDownloadID1(done);
        prefs.setDownloadID3(failed);
        prefs.setDownloadID4(cancelled);
        FilesListActivity activity = start("", "", "b.mp3");
        assertNotNull(list(activity, R.id.downloading_fragment));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadProgressView).getVisibility());
        // Slot 2 stays 0, so its progress view stays hidden while slots 1 and 4 show.
        assertEquals(View.GONE, activity.findViewById(R.id.downloadProgressView2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadProgressView4).getVisibility());

        idle(1000);
        // A download still pending keeps its id across polls.
        assertEquals(done, prefs.getDownloadID1());
        shadowOf(shadowDownloads.getRequest(done)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowDownloads.getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        // After removal the query finds no row, which DownloadProgressView reports as cancelled.
        downloadManager.remove(cancelled);
        idle(1000);
        assertEquals(0, prefs.getDownloadID1());
        assertEquals(0, prefs.getDownloadID3());
        assertEquals(0, prefs.getDownloadID4());
    }

    @Test
    public void tappingARowOpensTheFileWithItsType() throws Exception {
        String[] names = {"a.mp3", "b.mp4", "c.apk", "d.jpg", "e.txt", "f.zip", "noext", "gone.mp3"}; // the last has no file
        String[] types = {"audio/*", "video/*", "application/vnd.android.package-archive", "image/*", "text/plain"};
        // The loop skips the last name, so gone.mp3 has no file. Each file holds its own name's
        // bytes, so its size equals the name's length, as checked below.
        for (int i = 0; i < names.length - 1; i++) {
            Files.write(file(names[i]).toPath(), names[i].getBytes());
        }
        FilesListActivity activity = start("", "", names);
        for (int i = 0; i < types.length; i++) {
            row(activity, i).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(types[i], intent.getType());
            assertEquals("content", intent.getData().getScheme());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Querying the content URI shows it is served by a provider that reports the file's
            // display name and size.
            try (Cursor shared = context.getContentResolver().query(intent.getData(), null, null, null, null)) {
                shared.moveToFirst();
                assertEquals(names[i], shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(names[i].length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
        // f.zip still opens an ACTION_VIEW, but with no data attached.
        row(activity, 5).performClick();
        Intent bare = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bare.getAction());
        assertNull(bare.getData());
        // noext and gone.mp3 (with no file) start nothing.
        row(activity, 6).performClick();
        row(activity, 7).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no app to view it, the unknown type opens nothing and the list stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(activity, 5).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rowButtonDeletesOneFileAfterAsking() throws Exception {
        File a = file("a.mp3"), b = file("b.mp3");
        FilesListActivity activity = start("", "", "a.mp3", "b.mp3");
        // Row 1 is b.mp3; answering No keeps the file and both rows.
        row(activity, 1).findViewById(R.id.button).performClick();
        AlertDialog dialog = answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Are you sure, Delete this b.mp3 ?", shadowOf(dialog).getMessage().toString());
        assertTrue(b.exists());
        assertEquals(2, list(activity, R.id.downloaded_fragment).getAdapter().getCount());

        // Answering Yes deletes only b.mp3 and removes its row; a.mp3 stays.
        row(activity, 1).findViewById(R.id.button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertArrayEquals(new String[]{"a.mp3"}, shown(list(activity, R.id.downloaded_fragment)));
    }

    @Test
    public void clearAllDeletesEveryFileAfterAsking() throws Exception {
        file("a.mp3");
        file("c.mp3download");
        FilesListActivity activity = start("", "", "a.mp3", "c.mp3download");
        // Clear all also removes the .mp3download file, so the folder and both lists end empty.
        activity.findViewById(R.id.buttonClearAll).performClick();
        AlertDialog dialog = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Are you sure, Delete all files? ", shadowOf(dialog).getMessage().toString());
        assertEquals(0, folder.listFiles().length);
        assertEquals(0, list(activity, R.id.downloaded_fragment).getAdapter().getCount());
        assertEquals(0, list(activity, R.id.downloading_fragment).getAdapter().getCount());
    }
}
