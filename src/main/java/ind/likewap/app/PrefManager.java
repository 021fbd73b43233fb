/*
 * Stores a first-launch flag and four download IDs in one private preferences file, and keeps a
 * download counter in memory. Each setter writes through the single editor made in the constructor
 * and commits at once, so the value is on disk when the setter returns. The getters read the same
 * file with defaults of true and 0. The counter is static, shared by all instances and lost when
 * the process ends.
 */
package ind.likewap.app;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    /**
     * Not persisted: it starts at 0 in each process and has no bounds, so a decrement below zero
     * is kept as is.
     */
    static int downloadCount = 0;
    SharedPreferences.Editor editor;
    // Shared preferences file name
    private static final String PREF_NAME = "downloader-app";
    private static final String TAG_ID1 = "ID 1";
    private static final String TAG_ID2 = "ID 2";
    private static final String TAG_ID3 = "ID 3";
    private static final String TAG_ID4 = "ID 4";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    Context _context;
    // shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Shared Preferences
    SharedPreferences pref;

    // Constructor
    public PrefManager(Context context) {
        this._context = context;
        // Private mode: the file is readable only by this app.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // This one editor is reused by every setter. commit writes synchronously and returns only
        // after the write.
        editor = pref.edit();
    }

    public void setIsFirstTimeLaunch(boolean isFirstTimeLaunch) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTimeLaunch);
        editor.commit();
    }

    public void setDownloadID1(long ID) {
        editor.putLong(TAG_ID1, ID);
        editor.commit();
    }

    public void setDownloadID2(long ID) {
        editor.putLong(TAG_ID2, ID);
        editor.commit();
    }

    public void setDownloadID3(long ID) {
        editor.putLong(TAG_ID3, ID);
        editor.commit();
    }

    public void setDownloadID4(long ID) {
        editor.putLong(TAG_ID4, ID);
        editor.commit();
    }

    public void incrementDownloadCount() {
        downloadCount++;
    }

    public void decrementDownloadCount() {
        downloadCount--;
    }

    /**
     * Returns true until setIsFirstTimeLaunch(false) has been committed.
     */
    public boolean isFirstTimeLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public long getDownloadID1() {
        return pref.getLong(TAG_ID1, 0);
    }

    public long getDownloadID2() {
        return pref.getLong(TAG_ID2, 0);
    }

    public long getDownloadID3() {
        return pref.getLong(TAG_ID3, 0);
    }

    public long getDownloadID4() {
        return pref.getLong(TAG_ID4, 0);
    }

    public int getDownloadCount() {
        return downloadCount;
    }

}
