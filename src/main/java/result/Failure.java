package result;

/**
 * Outcome of an attempt that threw; holds the throwable.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
