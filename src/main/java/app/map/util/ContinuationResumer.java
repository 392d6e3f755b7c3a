/*
 * Adapts a Kotlin Continuation with an empty coroutine context to a JobIntentService. On any
 * resume, result or failure alike, it calls DriveAuth.resumeJob with the held service.
 */
package app.map.util;

import androidx.core.app.JobIntentService;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class ContinuationResumer implements Continuation {
    public final JobIntentService continuation;

    public ContinuationResumer(JobIntentService continuation) {
        this.continuation = continuation;
    }

    @Override
    public final CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public final void resumeWith(Object obj) {
        // The resume value obj is ignored.
        DriveAuth.resumeJob(this.continuation);
    }
}
