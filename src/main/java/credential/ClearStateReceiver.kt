/*
 * Adapts the platform's clear-credential-state outcome to a TaskCompletion: each framework result
 * or error is logged and passed on, so the waiting coroutine resumes.
 */
package credential

import android.credentials.ClearCredentialStateException
import android.os.OutcomeReceiver
import android.util.Log
import androidx.credentials.exceptions.ClearCredentialUnknownException

class ClearStateReceiver(@JvmField val completion: TaskCompletion) :
    OutcomeReceiver<Void, ClearCredentialStateException> {

    override fun onError(error: ClearCredentialStateException) {
        Log.i("CredManProvService", "ClearCredentialStateException error returned from framework")
        // The framework exception itself is dropped; a new unknown exception with no message is
        // passed on instead.
        completion.onError(ClearCredentialUnknownException(null))
    }

    override fun onResult(result: Void?) {
        Log.i("CredManProvService", "Clear result returned from framework: ")
        completion.onResult(result)
    }
}
