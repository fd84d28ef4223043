package checks;

public final class ObjectChecks {
    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null value.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
