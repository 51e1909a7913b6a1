/*
 * Handles the result of stopping a remote display: it logs whether the stop succeeded and, on
 * failure, passes an error Status to the service's callbacks. In both cases it then hands the
 * service to endStop.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class StopCompleteListener implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService service;

    StopCompleteListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    public final void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            this.service.logMessage("remote display stopped");
        } else {
            this.service.logMessage("Unable to stop the remote display, result unsuccessful");
            // Callbacks are reported only while callbacks.get() still returns one.
            if (this.service.callbacks.get() != null) {
                this.service.callbacks.get()
                        .onRemoteDisplaySessionError(new Status(2202));
            }
        }
        // Runs after either outcome, so the stop is finished even when it failed.
        CastRemoteDisplayLocalService.endStop(this.service, null);
    }
}
