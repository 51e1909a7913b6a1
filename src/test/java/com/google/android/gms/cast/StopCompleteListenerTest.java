/*
 * Checks how CastRemoteDisplayLocalService reports the outcome of stopping a remote display, using
 * a callback that records each status code it receives. A successful stop task reports nothing. A
 * failed one reports code 2202 once and logs a message. Both outcomes leave stopping false. The
 * main looper is idled after each stop so the completion work runs before the checks.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopCompleteListenerTest {
    private final List<Integer> errors = new ArrayList<>();
    private final CastRemoteDisplayLocalService.Callbacks callbacks =
            status -> errors.add(status.getStatusCode());

    @Test
    public void failedStopReportsStatus2202AndSuccessfulStopDoesNot() {
        CastRemoteDisplayLocalService service = new CastRemoteDisplayLocalService(callbacks);
        service.stopRemoteDisplay(Tasks.forResult(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<Integer>(), errors);
        assertEquals(false, service.stopping);

        service.stopRemoteDisplay(Tasks.forException(new Exception("no route")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2202), errors);
        // The failure message is the second log entry, at index 1.
        assertEquals("Unable to stop the remote display, result unsuccessful", service.log.get(1));
        assertEquals(false, service.stopping);
    }
}
