package function;

/**
 * Supplies one value on request; implementations decide whether each call builds a new one.
 */
public interface Producer {
    Object produce();
}
