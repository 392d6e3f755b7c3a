/*
 * Runs one of two callbacks on an account fragment as a Runnable: kind 0 calls onFinished, and
 * every other kind calls onServiceDisconnected.
 */
package app.ui2;

public final class DeferredAction
        implements Runnable {

    public final int kind;
    public final AccountFragment target;

    public DeferredAction(AccountFragment accountFragment, int n) {
        this.kind = n;
        this.target = accountFragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                this.target.onServiceDisconnected();
                break;
            case 0:
                this.target.onFinished();
                break;
        }
    }
}
