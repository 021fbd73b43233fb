/*
 * Stand-in for the Cast SDK's remote display service. The served play-services-cast holds none
 * of the members that zzaa and zzy call (they are the service's synthetic accessors), and a cast
 * receiver is a device that can't be had here, so this plain class has just those members.
 */
package com.google.android.gms.cast;

import android.util.Log;
import android.view.Display;

/**
 * A plain class here; the Cast SDK's one extends Service.
 */
public class CastRemoteDisplayLocalService {
    private static final String TAG = "CastRemoteDisplayLocalService";
    NotificationSettings notificationSettings;
    Display remoteDisplay;

    public static class NotificationSettings {
    }

    void zzdo(String message) {
        Log.d(TAG, message);
    }

    static void access$3000(CastRemoteDisplayLocalService service, NotificationSettings settings) {
        service.notificationSettings = settings;
    }

    static void access$3900(CastRemoteDisplayLocalService service, Display display) {
        service.remoteDisplay = display;
    }
}
