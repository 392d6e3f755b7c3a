// Hands a billing callback of the account screen over to the main thread: kind 1 purchases, 2 a message, 8 a billing error.
package runnables;

import java.util.List;

import app.map.BillingException;
import app.ui2.AccountFragment;

/**
 * Kinds 1 and 2 are built with the first constructor, which carries a result code and a payload;
 * the second carries only an exception.
 */
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final AccountFragment owner;
    public final int result;
    public final Object payload;
    public final BillingException exception;

    public ResultRunnable(AccountFragment owner, int result, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
        this.payload = payload;
        this.exception = null;
    }

    public ResultRunnable(int kind, AccountFragment owner, BillingException exception) {
        this.kind = kind;
        this.owner = owner;
        this.result = 0;
        this.payload = null;
        this.exception = exception;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                // The payload must be a List for kind 1 and a String for kind 2, or the cast
                // throws ClassCastException.
                owner.onPurchasesLoaded(result, (List<?>) payload);
                return;
            case 2:
                owner.onMessage(result, (String) payload);
                return;
            // Any kind other than 1 and 2 reports the exception, which is null when the first
            // constructor built the runnable.
            default:
                owner.onBillingError(exception);
        }
    }
}
