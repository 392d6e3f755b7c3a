/*
 * Resumes one suspended coroutine from either a Play services Task or a credential-clearing
 * callback. onComplete turns a task's exception, cancellation or result into a resume or cancel;
 * onError and onResult resume only while the continuation is still active, and a successful clear
 * resumes with Unit.
 */
package credential

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.ClearCredentialException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation

class TaskCompletion(@JvmField val continuation: CancellableContinuation<Any?>) :
    CredentialManagerCallback<Void?, ClearCredentialException>, OnCompleteListener<Any?> {

    override fun onComplete(task: Task<Any?>) {
        val e = task.exception
        if (e == null) {
            if (!task.isCanceled) {
                val result = task.result
                continuation.resumeWith(Result.success(result))
            } else {
                // A cancelled task with no exception cancels the coroutine instead of resuming it
                // with a result.
                continuation.cancel(null)
            }
        } else {
            continuation.resumeWith(Result.failure(e))
        }
    }

    override fun onError(e: ClearCredentialException) {
        val isActive = continuation.isActive
        // Skips resuming once the continuation is already cancelled or completed.
        if (isActive) {
            continuation.resumeWith(Result.failure(e))
        }
    }

    override fun onResult(result: Void?) {
        val isActive = continuation.isActive
        if (isActive) {
            continuation.resumeWith(Result.success(Unit))
        }
    }
}
