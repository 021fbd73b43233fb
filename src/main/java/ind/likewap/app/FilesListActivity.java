/*
 * Shows file names from the launching intent as two sorted lists, finished and in progress, each
 * in its own list fragment, and starts or reattaches Android DownloadManager downloads. Download
 * ids live in four PrefManager slots, where 0 marks a free slot; each progress view's listener
 * sets its slot back to 0 on failure, success or cancel, so a later launch sees it free. onCreate
 * opens one fragment transaction, lets several branches replace containers in it, and commits it
 * once at the end. Files are deleted from the app's external files area, either all at once or by
 * name through removeFile, which the list adapter calls as its delegate.
 */
package ind.likewap.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ayz4sci.androidfactory.DownloadProgressView;

import ind.likewap.app.view.ListItemsAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilesListActivity extends Activity implements ListItemsAdapter.Delegate {

    /**
     * Subfolder name used in the delete paths, the new-download destination and the folder check.
     */
    String FOLDER_NAME = "Likewap";
    String url;
    String fileName;
    String directory;
    /**
     * Download ids for slots one to four, read from PrefManager or set from enqueue. 0 means the
     * slot holds no download, and each number matches the progress view with the same number.
     */
    public long downloadID1;
    public long downloadID2;
    public long downloadID3;
    public long downloadID4;
    /**
     * Works in one pass: reads the extras, splits and sorts the names, wires the clear-all button,
     * reattaches saved downloads, may start one new download, then commits the fragment changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_list);

        final DownloadProgressView pv1 = (DownloadProgressView) findViewById(R.id.downloadProgressView);
        final DownloadProgressView pv2 = (DownloadProgressView) findViewById(R.id.downloadProgressView2);
        final DownloadProgressView pv3 = (DownloadProgressView) findViewById(R.id.downloadProgressView3);
        final DownloadProgressView pv4 = (DownloadProgressView) findViewById(R.id.downloadProgressView4);

        // Assumes the intent carries extras with a values array and a url extra. getExtras returns
        // null when there are none, and a missing array or url makes the loop or the url check
        // throw.
        String[] items = getIntent().getExtras().getStringArray("values");
        final PrefManager  prefManager = new PrefManager(this);
        fileName = getIntent().getExtras().getString("fileName");

        url = getIntent().getExtras().getString("url");
        directory = getIntent().getExtras().getString("directory");
        List<String> downloadedList = new ArrayList<>();
        List<String> downloadingList = new ArrayList<>();

        // Case-sensitive suffix test. For example, "clip.mp4.download" goes to the downloading
        // list, while "clip.mp4" or "clip.DOWNLOAD" goes to the downloaded list.
        for (int i = 0; i < items.length; i++) {
            if (items[i].endsWith("download")) {
                downloadingList.add(items[i]);
            } else {
                downloadedList.add(items[i]);
            }
        }

        // Natural String order is case-sensitive, so "Zebra" sorts before "apple".
        Collections.sort(downloadedList);
        Collections.sort(downloadingList);
        // The boolean picks the fragment's header: true gives the downloaded title, false the
        // downloading one.
        final ItemsListFragment downloadedFragment = ItemsListFragment.newInstance(downloadedList.toArray(new
                String[downloadedList.size()]), true);
        final ItemsListFragment downloadingFragment = ItemsListFragment.newInstance(downloadingList.toArray(new
                String[downloadingList.size()]), false);
        final Button buttonClearAll = (Button) findViewById(R.id.buttonClearAll);
        buttonClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(FilesListActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Alert")
                        .setMessage("Are you sure, Delete all files? ")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Names the folder the same way the per-file delete does. Each
                                // direct entry in it is deleted and the delete results are
                                // ignored, so a non-empty subfolder stays while both lists are
                                // still emptied.
                                File files = getExternalFilesDir(Environment.getExternalStorageDirectory() +
                                        File.separator + FOLDER_NAME);
                                File[] file = files.listFiles();
                                for (int i = 0; i < file.length; i++) {
                                    file[i].delete();
                                }
                                // Only the in-memory lists change. clearAll skips a fragment whose
                                // view was never created, such as the downloading one when it was
                                // never added.
                                downloadedFragment.clearAll();
                                downloadingFragment.clearAll();
                            }

                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        // One transaction gathers every replace below and is committed once at the end.
        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // The downloading container is filled here only when in-progress names exist. The
        // saved-slot branch and the new-download branch fill it too, so it also appears for an
        // active or just-started download when the list is empty.
        if (!downloadingList.isEmpty()) {
            fragmentTransaction.replace(R.id.downloading_fragment, downloadingFragment);
        }

        // The downloaded fragment is always shown, even with an empty list.
        fragmentTransaction.replace(R.id.downloaded_fragment, downloadedFragment);

        // A nonzero id in any slot means a download from an earlier launch was recorded and not
        // yet reported finished, so its progress view is attached again.
        if(prefManager.getDownloadID1()!=0||prefManager.getDownloadID2()!=0||prefManager.getDownloadID3()!=0
                ||prefManager.getDownloadID4()!=0){
            fragmentTransaction.replace(R.id.downloading_fragment, downloadingFragment);
            downloadID1 = prefManager.getDownloadID1();
            downloadID2 = prefManager.getDownloadID2();
            downloadID3 = prefManager.getDownloadID3();
            downloadID4 = prefManager.getDownloadID4();

            // Each outcome, including cancel, frees slot one by storing 0. Slots two to four
            // follow the same pattern.
            if(downloadID1!=0){
                pv1.show(downloadID1, new DownloadProgressView.DownloadStatusListener() {
                    @Override
                    public void downloadFailed(int failCode) {
                        prefManager.setDownloadID1(0);
                    }
                    @Override
                    public void downloadSuccessful() {
                        prefManager.setDownloadID1(0);
                    }
                    @Override
                    public void downloadCancelled() {
                        prefManager.setDownloadID1(0);
                    }
                });
            }

            if(downloadID2!=0){
                pv2.show(downloadID2, new DownloadProgressView.DownloadStatusListener() {
                    @Override
                    public void downloadFailed(int failCode) {
                        prefManager.setDownloadID2(0);
                    }
                    @Override
                    public void downloadSuccessful() {
                        prefManager.setDownloadID2(0);
                    }
                    @Override
                    public void downloadCancelled() {
                        prefManager.setDownloadID2(0);
                    }
                });
            }
            if(downloadID3!=0){
                pv3.show(downloadID3, new DownloadProgressView.DownloadStatusListener() {
                    @Override
                    public void downloadFailed(int failCode) {
                        prefManager.setDownloadID3(0);
                    }
                    @Override
                    public void downloadSuccessful() {
                        prefManager.setDownloadID3(0);
                    }
                    @Override
                    public void downloadCancelled() {
                        prefManager.setDownloadID3(0);
                    }
                });
            }
            if(downloadID4!=0){
                pv4.show(downloadID4, new DownloadProgressView.DownloadStatusListener() {
                    @Override
                    public void downloadFailed(int failCode) {
                        prefManager.setDownloadID4(0);
                    }
                    @Override
                    public void downloadSuccessful() {
                        prefManager.setDownloadID4(0);
                    }
                    @Override
                    public void downloadCancelled() {
                        prefManager.setDownloadID4(0);
                    }
                });
            }
        }

        // matches with an empty pattern is true only for an empty url. A download therefore starts
        // only for a non-empty url and a fileName that resolves inside the folder.
        if(!url.matches("") && isInDownloadFolder(fileName)){

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            fragmentTransaction.replace(R.id.downloading_fragment, downloadingFragment);
            // The file is offered to the media scanner, and a notification stays visible during
            // the download and after it completes.
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The destination is the app's external files directory, with the storage root path as
            // the type folder, then Likewap and the file name. For example, "a.mp3" ends up at
            // Likewap/a.mp3 there.
            request.setDestinationInExternalFilesDir(getApplicationContext(), String.valueOf(Environment.getExternalStorageDirectory()), File.separator + FOLDER_NAME + File.separator + fileName);
            DownloadManager dm = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);

            prefManager.setIsFirstTimeLaunch(false);
            prefManager.incrementDownloadCount();

            // Four fixed slots. The first slot whose stored id is 0 takes the new download; when
            // all four are busy nothing is enqueued and a toast says so, yet the launch flag and
            // download count above were already updated.
            if(prefManager.getDownloadID1()==0){
                // enqueue returns the new download's id. Saving it in the slot lets a later launch
                // reattach the progress view.
                downloadID1 = dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloaded started", Toast.LENGTH_LONG).show();
                prefManager.setDownloadID1(downloadID1);

                pv1.show(downloadID1, new DownloadProgressView.DownloadStatusListener() {
                    @Override
                    public void downloadFailed(int failCode) {
                        prefManager.setDownloadID1(0);
                    }
                    @Override
                    public void downloadSuccessful() {
                        prefManager.setDownloadID1(0);
                    }
                    @Override
                    public void downloadCancelled() {
                        prefManager.setDownloadID1(0);
                    }
                });
            }else if(prefManager.getDownloadID2()==0){
                downloadID2 = dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloaded started", Toast.LENGTH_LONG).show();
                prefManager.setDownloadID2(downloadID2);

                pv2.show(downloadID2, new DownloadProgressView.DownloadStatusListener() {
                    @Override
                    public void downloadFailed(int failCode) {
                        prefManager.setDownloadID2(0);
                    }
                    @Override
                    public void downloadSuccessful() {
                        prefManager.setDownloadID2(0);
                    }
                    @Override
                    public void downloadCancelled() {
                        prefManager.setDownloadID2(0);
                    }
                });
            }else if(prefManager.getDownloadID3()==0){
                downloadID3 = dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloaded started", Toast.LENGTH_LONG).show();
                prefManager.setDownloadID3(downloadID3);

                if(downloadID3!=0){
                    pv3.show(downloadID3, new DownloadProgressView.DownloadStatusListener() {
                        @Override
                        public void downloadFailed(int failCode) {
                            prefManager.setDownloadID3(0);
                        }
                        @Override
                        public void downloadSuccessful() {
                            prefManager.setDownloadID3(0);
                        }
                        @Override
                        public void downloadCancelled() {
                            prefManager.setDownloadID3(0);
                        }
                    });
                }
            }else if(prefManager.getDownloadID4()==0){
                downloadID4 = dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloaded started", Toast.LENGTH_LONG).show();
                prefManager.setDownloadID4(downloadID4);

                if(downloadID4!=0){
                    pv4.show(downloadID4, new DownloadProgressView.DownloadStatusListener() {
                        @Override
                        public void downloadFailed(int failCode) {
                            prefManager.setDownloadID4(0);
                        }
                        @Override
                        public void downloadSuccessful() {
                            prefManager.setDownloadID4(0);
                        }
                        @Override
                        public void downloadCancelled() {
                            prefManager.setDownloadID4(0);
                        }
                    });
                }
            }else{
                Toast.makeText(getApplicationContext(), "Four downloads are running, try again later", Toast.LENGTH_LONG).show();
            }
        }
        // Applies every replace chosen above in one commit, whether or not a download started.
        fragmentTransaction.commit();
    }

    /**
     * Resolves name against the folder using canonical paths, so ".." parts and symlinks are
     * followed. "a.mp3" passes, "../a.mp3" lands in the parent and fails, and a null name becomes
     * the child "null" and passes. The base ends in a separator, so a sibling folder such as
     * LikewapX cannot pass. An IOException gives false, so no download starts.
     */
    private boolean isInDownloadFolder(String name) {
        File folder = new File(getExternalFilesDir(String.valueOf(Environment.getExternalStorageDirectory())), FOLDER_NAME);
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return new File(folder, String.valueOf(name)).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adapter delegate. After confirmation it deletes every entry whose name equals title ignoring
     * case and calls listener.onSucess once per match. For example, with both "A.mp3" and "a.mp3"
     * present, both are deleted and onSucess runs twice; with no match it never runs. The callback
     * fires whatever delete returns.
     */
    @Override

    public void removeFile(final String title, final ListItemsAdapter.ItemDeleteListener listener) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Alert")
                .setMessage("Are you sure, Delete this " + title + " ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File files = getExternalFilesDir(Environment.getExternalStorageDirectory() +
                                File.separator + FOLDER_NAME);
                        File[] file = files.listFiles();
                        for (int i = 0; i < file.length; i++) {
                            if (file[i].getName().equalsIgnoreCase(title)) {
                                file[i].delete();
                                listener.onSucess();
                            }
                        }
                    }

                })
                .setNegativeButton("No", null)
                .show();
    }

}
