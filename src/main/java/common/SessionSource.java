package common;

/**
 * Single-method interface that hands out a ReleasableGuard through getSession.
 */
public interface SessionSource {
    public ReleasableGuard getSession();
}
