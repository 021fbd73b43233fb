/*
 * Checks two callbacks built on a CastRemoteDisplayLocalService. The test expects zzaa, given a
 * finished stop task, to log one message under the service's tag and to clear the remote display
 * whether the task succeeded or failed. It expects zzy, when run, to store the given
 * NotificationSettings on the service.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CastCallbacksTest {

    private String stopOutcome(boolean succeeded) {
        CastRemoteDisplayLocalService service = new CastRemoteDisplayLocalService();
        // A display is set first so the assertNull after onComplete shows the callback cleared it.
        service.remoteDisplay = ShadowDisplay.getDefaultDisplay();
        // The test calls this twice, so the log is emptied here; otherwise get(0) would return the
        // first call's message on the second call.
        ShadowLog.clear();
        new zzaa(service).onComplete(succeeded
                ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(new Exception("no route")));
        assertNull(service.remoteDisplay);
        return ShadowLog.getLogsForTag("CastRemoteDisplayLocalService").get(0).msg;
    }

    @Test
    public void stopLogsItsOutcomeAndAlwaysCleansUp() {
        assertEquals("remote display stopped", stopOutcome(true));
        assertEquals("Unable to stop the remote display, result unsuccessful", stopOutcome(false));
    }

    @Test
    public void postedSettingsAreAppliedToTheService() {
        CastRemoteDisplayLocalService service = new CastRemoteDisplayLocalService();
        CastRemoteDisplayLocalService.NotificationSettings settings = new CastRemoteDisplayLocalService.NotificationSettings();
        new zzy(service, settings).run();
        assertSame(settings, service.notificationSettings);
    }
}
