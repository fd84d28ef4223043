package core;

/**
 * One named value of a diagnostics entry in the status reply.
 */
public final class DiagnosticField {
    public final String name;
    public final Object value;

    public DiagnosticField(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
