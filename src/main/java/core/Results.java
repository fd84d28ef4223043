package core;

import result.Failure;

public final class Results {
    /**
     * The throwable held by a failed outcome, or null for any other outcome.
     */
    public static Throwable exceptionOf(Object outcome) {
        return outcome instanceof Failure ? ((Failure) outcome).exception : null;
    }
}
