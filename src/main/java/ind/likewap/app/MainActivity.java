/*
 * Hosts one WebView that browses a fixed ringtone site and routes its downloads and outside links.
 * onCreate wires everything together: push notification setup, the WebView with its two clients,
 * and a toolbar of home, back, refresh, downloads and exit buttons. When a page starts a download,
 * the listener works out a file name and a target path, lists the app's download folder and hands
 * both to FilesListActivity. The three fields carrying those values are filled and cleared within
 * that one callback. MyAppWebViewClient keeps non-web schemes out of the WebView and shows or
 * hides the back button and progress bar as pages load.
 */
package ind.likewap.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.onesignal.OneSignal;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Set in onCreate and read by every button handler, the key handler and both clients, so none
     * of them may run before onCreate has assigned it.
     */
    WebView web;
    ProgressBar progressBar;
    /**
     * These three strings hold the last download's guessed name, URL and target path only while
     * onDownloadStart runs. They start empty and are reset to empty there.
     */
    String fileName = "";
    String url = "";
    String directory = "";
    /**
     * backButton is kept as a field because MyAppWebViewClient shows or hides it as the history
     * changes.
     */
    private ImageButton homeButton, backButton;

    private static final String HOME_URL = "http://ringtones.example/personalize_ring/index.php";
    private static final String FOLDER_NAME = "Likewap";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_main);

        // Notifications that arrive while the app is in front go to the notification shade, and
        // the device is unsubscribed once the user turns notifications off.
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        web = (WebView) findViewById(R.id.activity_main_webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        web.loadUrl(HOME_URL);
        web.setWebViewClient(new MyAppWebViewClient());
        web.setWebChromeClient(new WebViewChromeClient());
        // JavaScript is off by default in a WebView, so it is turned on here for the loaded pages.
        web.getSettings().setJavaScriptEnabled(true);

        homeButton = (ImageButton) findViewById(R.id.homeButton);
        backButton = (ImageButton) findViewById(R.id.backButton);
        ImageButton downloadsButton = (ImageButton) findViewById(R.id.downloadsButton);
        ImageButton refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        ImageButton exitButton = (ImageButton) findViewById(R.id.exitButton);


        web.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                MainActivity.this.url = url;
                fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                // guessFileName is called again with the same inputs, so the path always ends in
                // the same name as fileName.
                directory = Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME + File.separator + URLUtil.guessFileName(url, contentDisposition, mimetype);
                Log.d("url", MainActivity.this.url);
                Log.d("fileName", fileName);
                Log.d("directory", directory);

                // Lists the same folder that the downloads button and ListItemsAdapter read, so
                // the next screen shows the files already saved.
                File files = getExternalFilesDir(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME);
                File[] downloadedFiles = files.listFiles();
                // Holds one name per file, in listFiles order. An empty folder gives an empty
                // array, which is still sent.
                String[] names = new String[downloadedFiles.length];
                for (int i = 0; i < downloadedFiles.length; i++) {
                    names[i] = downloadedFiles[i].getName();
                }
                // The next screen gets the names under values and the download details under url,
                // fileName and directory. No download is started in this method.
                Intent intent = new Intent(MainActivity.this, FilesListActivity.class);
                intent.putExtra("values", names);
                intent.putExtra("url", MainActivity.this.url);
                intent.putExtra("fileName", fileName);
                intent.putExtra("directory", directory);
                startActivity(intent);

                // Clearing right after startActivity means these values reach only this one
                // intent, so a later press of the downloads button sends empty strings for them.
                MainActivity.this.url = "";
                fileName = "";
                directory = "";
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Loads HOME_URL as a new navigation instead of walking back through the history.
                web.loadUrl(HOME_URL);

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // goBack does nothing when there is no history. onPageStarted hides this button in
                // that case.
                web.goBack();

            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                web.reload();

            }
        });

        downloadsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same listing as onDownloadStart, but outside that callback the url,
                // fileName and directory fields are empty.
                File files = getExternalFilesDir(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME);
                File[] downloadedFiles = files.listFiles();
                String[] names = new String[downloadedFiles.length];
                for (int i = 0; i < downloadedFiles.length; i++) {
                    names[i] = downloadedFiles[i].getName();
                }
                Intent intent = new Intent(MainActivity.this, FilesListActivity.class);
                intent.putExtra("values", names);
                intent.putExtra("url", url);
                intent.putExtra("fileName", fileName);
                intent.putExtra("directory", directory);
                startActivity(intent);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the same Yes/No prompt as the back key with no history. Yes finishes the
                // activity, and No has a null listener, so the dialog just closes.
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Alert")
                        .setMessage("Are you sure you want exit?")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finish();
                                    }
                                });

                dialog.setNegativeButton("No", null).show();
            }
        });

    }

    /**
     * Passes the load progress, 0 to 100, to the progress bar. MyAppWebViewClient controls whether
     * the bar is visible.
     */
    private class WebViewChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(final WebView view,
                                      final int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }

    }


    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back with history steps back inside the WebView and consumes the key, so the activity
        // stays open.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
            web.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Alert")
                    .setMessage("Are you sure you want exit?")
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                    finish();
                                }
                            }
                    );

            dialog.setNegativeButton("No", null).show();
            // Back with no history only asks: the key is consumed, so the activity stays open
            // until the answer. Other keys get the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Decides which URLs the WebView loads itself and keeps the back button and progress bar in
     * step with page loads.
     */
    private class MyAppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,
                                                final String url) {
            // Only http and https stay in the WebView. Any other scheme, such as tel:123 or
            // mailto:a@b, is handed to another app and is never loaded here.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                // The BROWSABLE category, together with the cleared component and selector, means
                // the intent resolves only to activities that accept browsable links.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app for the scheme, the failure is only logged. true is still
                    // returned, so the WebView stays on the current page.
                    Log.d("url", url, e);
                }

                return true;
            } else {
                // false lets the WebView load http and https URLs itself.
                return false;
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url,
                                  final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            // Back button visibility follows canGoBack at each page start: hidden while there is
            // no history, shown once there is.
            if (MainActivity.this.web.canGoBack()) {
                MainActivity.this.backButton.setVisibility(View.VISIBLE);
            } else {
                MainActivity.this.backButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // Hidden again when loading ends. onPageStarted shows it for the next load.
            progressBar.setVisibility(View.GONE);
        }

    }


    private class GetFileInfo extends AsyncTask<String, Integer, List<String>> {
        private Context context;

        private GetFileInfo(Context context) {
            this.context = context;
        }

        @Override
        protected List<String> doInBackground(String... aurl) {

            if (aurl[0].endsWith(".apk")) {
                List<String> fileInfo = new ArrayList<String>();
                fileInfo.add(aurl[0]);
                String filename = aurl[0].substring(aurl[0].lastIndexOf("/"), aurl[0].length());
                fileInfo.add(filename);
                return fileInfo;
            } else {

                String filename = null;
                try {
                    URL url = new URL(aurl[0]);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.connect();
                    conn.setInstanceFollowRedirects(false);

                    filename = conn.getHeaderField("Content-Disposition").split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<String> fileInfo = new ArrayList<String>();
                fileInfo.add(aurl[0]);
                fileInfo.add(filename);
                return fileInfo;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result.get(0)));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(context, String.valueOf(Environment.getExternalStorageDirectory()), File.separator + FOLDER_NAME + File.separator + result.get(1));
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(context, "Downloaded started",
                    Toast.LENGTH_LONG).show();
        }
    }
}
