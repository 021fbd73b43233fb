/*
 * Turns a list of downloaded file names into list rows, each with a delete button and a tap
 * action. Deleting is delegated to the hosting Context, which must implement Delegate, and only
 * its onSucess callback removes the name and refreshes the list. A tap takes the extension after
 * the last dot, picks a MIME type for it, finds the file with that name in the app's external
 * Likewap folder, and sends ACTION_VIEW with read permission, using a FileProvider URI from
 * Android 7 on. Every open goes through the Context, so it must be able to start activities.
 */
package ind.likewap.app.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import ind.likewap.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListItemsAdapter extends BaseAdapter {
    /**
     * Static, so each constructor replaces it and all adapters inflate rows with the context of
     * the last one built.
     */
    private static LayoutInflater inflater = null;
    /**
     * This is the caller's own list, not a copy, so a delete removes the name from the caller's
     * list as well.
     */
    private ArrayList<String> downloadedFiles;
    private Context context;
    /**
     * Must match the folder MainActivity lists, so that taps find the same files.
     */
    static final String FOLDER_NAME = "Likewap";
    // Matches the provider declared in the manifest, which shares the app's external files.
    static final String AUTHORITY = "ind.likewap.app.fileprovider";
    /**
     * The Context passed to the constructor is cast to this without a check, so any other Context
     * throws ClassCastException when delete is tapped.
     */
    public interface Delegate {
        public void removeFile(String fileName, ItemDeleteListener listener);
    }
    /**
     * onSucess makes the row disappear. onCancelled leaves the list as it was.
     */
    public interface ItemDeleteListener {
        void onSucess();
        void onCancelled();
    }
    public ListItemsAdapter(Context context, ArrayList<String> downloadedFiles) {
        this.downloadedFiles = downloadedFiles;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return downloadedFiles.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the file name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row and holder are made on every call. convertView is ignored, and the holder is
        // not stored as a tag.
        final Holder holder = new Holder();
        final View rowView = inflater.inflate(R.layout.list_item, null);
        holder.textViewTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
        holder.button = (ImageButton) rowView.findViewById(R.id.button);
        holder.textViewTitle.setText(downloadedFiles.get(position));
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((Delegate) context).removeFile(downloadedFiles.get(position), new ItemDeleteListener() {
                    @Override
                    public void onSucess() {
                        // Removes the name by index. notifyDataSetChanged then rebuilds all rows,
                        // so the rows after it get listeners with their new positions.
                        downloadedFiles.remove(position);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }
        });

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The first group is greedy, so group 2 is the text after the last dot:
                // song.remix.mp3 gives mp3. A name with no dot fails find, and the tap does
                // nothing. A trailing dot gives an empty extension, which takes the fallback
                // branch.
                Pattern PATTERN = Pattern.compile("(.*)\\.(.*)");
                String fileName = downloadedFiles.get(position);
                Matcher m = PATTERN.matcher(fileName);
                if (m.find()) {
                    String extension = m.group(2);

                    // Extensions are compared ignoring case, so Song.MP3 opens as audio. Each
                    // branch repeats the same lookup and differs only in the MIME type.
                    if (extension.equalsIgnoreCase("mp3")) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        // The folder is listed again on each tap, so a file removed since the rows
                        // were built leaves openFile null.
                        File files = context.getExternalFilesDir(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME);
                        File[] downloadedFiles = files.listFiles();
                        File openFile = null;
                        for(int i=0; i< downloadedFiles.length; i++) {
                            // The match ignores case; if no file matches, openFile stays null and
                            // nothing is opened.
                            if(downloadedFiles[i].getName().equalsIgnoreCase(fileName)) {
                                openFile = downloadedFiles[i];
                            }
                        }

                        if (openFile == null) {
                            return;
                        }
                        intent.setDataAndType(uriFor(openFile),"audio/*");
                        // The grant lets the receiving app read the FileProvider URI that is used
                        // from Android 7 on.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    } else if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("3gp") || extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("mkv") ) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        File files = context.getExternalFilesDir(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME);
                        File[] downloadedFiles = files.listFiles();
                        File openFile = null;
                        for(int i=0; i< downloadedFiles.length; i++) {
                            if(downloadedFiles[i].getName().equalsIgnoreCase(fileName)) {
                                openFile = downloadedFiles[i];
                            }
                        }

                        if (openFile == null) {
                            return;
                        }
                        intent.setDataAndType(uriFor(openFile),"video/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    } else if (extension.equalsIgnoreCase("apk")) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        File files = context.getExternalFilesDir(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME);
                        File[] downloadedFiles = files.listFiles();
                        File openFile = null;
                        for(int i=0; i< downloadedFiles.length; i++) {
                            if(downloadedFiles[i].getName().equalsIgnoreCase(fileName)) {
                                openFile = downloadedFiles[i];
                            }
                        }

                        if (openFile == null) {
                            return;
                        }
                        // The package-archive type lets an installer take the tap.
                        intent.setDataAndType(uriFor(openFile),"application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);

                    } else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png") ) {
                        // Only jpg, gif and png open as images. Names ending in jpeg or webp go to
                        // the fallback branch.
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        File files = context.getExternalFilesDir(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME);
                        File[] downloadedFiles = files.listFiles();
                        File openFile = null;
                        for(int i=0; i< downloadedFiles.length; i++) {
                            if(downloadedFiles[i].getName().equalsIgnoreCase(fileName)) {
                                openFile = downloadedFiles[i];
                            }
                        }

                        if (openFile == null) {
                            return;
                        }
                        intent.setDataAndType(uriFor(openFile),"image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    } else if (extension.equalsIgnoreCase("txt")) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        File files = context.getExternalFilesDir(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME);
                        File[] downloadedFiles = files.listFiles();
                        File openFile = null;
                        for(int i=0; i< downloadedFiles.length; i++) {
                            if(downloadedFiles[i].getName().equalsIgnoreCase(fileName)) {
                                openFile = downloadedFiles[i];
                            }
                        }

                        if (openFile == null) {
                            return;
                        }
                        intent.setDataAndType(uriFor(openFile),"text/plain");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    }  else {
                        // Unknown extensions send ACTION_VIEW with no data or type; when no
                        // activity resolves it, nothing is opened.
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        // Only this branch catches ActivityNotFoundException. The failure is
                        // logged under the file name.
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.d("fileName", fileName, e);
                        }
                    }
                }
            }
        });
        return rowView;
    }

    // From Android 7 another app may not be handed a plain file path, so the file is shared
    // through the provider there; older installers only accept the plain path.
    private Uri uriFor(File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            // getUriForFile throws IllegalArgumentException if the file lies outside the paths the
            // provider shares.
            return FileProvider.getUriForFile(context, AUTHORITY, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Holds the two views of one row for the listeners built in getView.
     */
    private class Holder {
        TextView textViewTitle;
        ImageButton button;
    }
}
