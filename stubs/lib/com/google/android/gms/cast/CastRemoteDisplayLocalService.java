package com.google.android.gms.cast;

import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for play-services-cast's CastRemoteDisplayLocalService: no served release has the
 * members that StopCompleteListener calls. It holds only what the listener uses: the log call, the
 * callbacks reference, the end-of-stop step, and the stop call that hands the listener to the stop
 * Task. No remote display is driven.
 */
public class CastRemoteDisplayLocalService {

    /** What the app is told about the remote display session. */
    public interface Callbacks {
        void onRemoteDisplaySessionError(com.google.android.gms.common.api.Status status);
    }

    final WeakReference<Callbacks> callbacks;
    final List<String> log = new ArrayList<>();
    boolean stopping;

    public CastRemoteDisplayLocalService(Callbacks callbacks) {
        this.callbacks = new WeakReference<>(callbacks);
    }

    /** Stops the session: the listener reports the outcome when the stop Task completes. */
    public void stopRemoteDisplay(Task<Void> stopTask) {
        stopping = true;
        stopTask.addOnCompleteListener(new StopCompleteListener(this));
    }

    void logMessage(String message) {
        log.add(message);
    }

    /** Ends the stop, whatever its outcome: the service holds no session any more. */
    static void endStop(CastRemoteDisplayLocalService service, Object session) {
        service.stopping = session != null;
    }
}
