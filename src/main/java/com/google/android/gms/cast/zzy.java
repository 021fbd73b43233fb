/*
 * Runnable that holds a service and its notification settings from construction; when run, it
 * hands both to access$3000 on that service.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {

    private CastRemoteDisplayLocalService service;

    private CastRemoteDisplayLocalService.NotificationSettings settings;

    zzy(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$3000(this.service, this.settings);
    }
}
