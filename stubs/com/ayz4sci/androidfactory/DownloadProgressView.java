/*
 * Stand-in for the DownloadProgressView library, which no registry here serves: a small
 * working replacement with only the members this app calls. Out of sight until show() is
 * called; then it queries DownloadManager for the given id, shows the bytes so far of the total,
 * and tells its listener once how the download ended.
 */
package com.ayz4sci.androidfactory;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadProgressView extends LinearLayout {
    private static final long POLL_MILLIS = 500;
    private final ProgressBar progressBar;
    private final TextView progressText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface DownloadStatusListener {
        void downloadFailed(int reason);

        void downloadSuccessful();

        void downloadCancelled();
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressText = new TextView(context);
        addView(progressBar);
        addView(progressText);
        setVisibility(GONE);
    }

    public void show(final long downloadId, final DownloadStatusListener listener) {
        setVisibility(VISIBLE);
        final DownloadManager downloadManager =
                (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                try {
                    if (!cursor.moveToFirst()) {
                        setVisibility(GONE);
                        listener.downloadCancelled();
                        return;
                    }
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        setVisibility(GONE);
                        listener.downloadSuccessful();
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        setVisibility(GONE);
                        listener.downloadFailed(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                    } else {
                        long soFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        progressBar.setProgress(total > 0 ? (int) (100 * soFar / total) : 0);
                        progressText.setText(soFar + " / " + (total > 0 ? total : "?") + " bytes");
                        handler.postDelayed(this, POLL_MILLIS);
                    }
                } finally {
                    cursor.close();
                }
            }
        });
    }
}
