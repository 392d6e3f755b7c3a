package credential

import android.os.CancellationSignal
/* Left out of the build: library-internal role (see README, "Left out of the build").
import datastore.DataStoreImpl
import datastore.Final
import datastore.StorageConnection
*/
import kotlin.jvm.internal.Lambda

/**
 * Completion handler shared by two callers, selected by [kind]:
 * 0 cancels a [CancellationSignal], anything else shuts down a [DataStoreImpl].
 */
class CancelSignalHandler(@JvmField val target: Any?, @JvmField val kind: Int) :
    Lambda<Unit>(1), (Throwable?) -> Unit {

    override fun invoke(error: Throwable?) {
        when (kind) {
            0 -> (target as CancellationSignal).cancel()

/* Left out of the build: library-internal role (see README, "Left out of the build").
            else -> {
                // A failure is recorded as a Final state first, so later readers of the cache see
                // the error instead of stale data.
                val dataStore = target as DataStoreImpl<*>
                if (error != null) {
                    dataStore.inMemoryCache.tryUpdate(Final<Any?>(error))
                }
                // Only close the connection if it was ever opened.
                if (dataStore.storageConnectionDelegate.isInitialized()) {
                    (dataStore.storageConnectionDelegate.value as StorageConnection).close()
                }
            }
*/
        }
    }
}
