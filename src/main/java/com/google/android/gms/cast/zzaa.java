/*
 * Completion listener for a stop task on the service. It passes the service's zzdo one of two
 * messages, chosen by whether the task succeeded, then calls access$3900 on the service with null
 * in either case.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void>{
    private CastRemoteDisplayLocalService service;

    zzaa(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {

        if (!task.isSuccessful()) {
            this.service.zzdo("Unable to stop the remote display, result unsuccessful");
        } else {
            this.service.zzdo("remote display stopped");
        }

        CastRemoteDisplayLocalService.access$3900(this.service, null);

    }
}
