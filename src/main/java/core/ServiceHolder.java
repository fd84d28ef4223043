package core;

import function.Producer;

/**
 * Produces its value on the first get() and keeps it for every later call.
 */
public final class ServiceHolder {
    public final Producer producer;
    private Object value;
    private boolean produced;

    public ServiceHolder(Producer producer) {
        this.producer = producer;
    }
    public final synchronized Object get() {
        if (!produced) {
            value = producer.produce();
            produced = true;
        }
        return value;
    }
}
