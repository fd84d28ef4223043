package result;

/**
 * Outcome of an attempt that completed without a value.
 */
public final class Done {
    public static final Done INSTANCE = new Done();

    private Done() {
    }
}
