package common;

/**
 * A volatile release flag: checkNotReleased throws IllegalStateException once any thread has set
 * it.
 */
public final class ReleasableGuard {
    public volatile boolean released;

    public void checkNotReleased() {
        if (this.released) {
            throw new IllegalStateException("Already released");
        }
    }
}
