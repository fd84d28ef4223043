package errors;

public final class Failures {
    /**
     * Reports a failed check by throwing IllegalStateException with the given message.
     */
    public static void checkFailed(String message) {
        throw new IllegalStateException(message);
    }
}
