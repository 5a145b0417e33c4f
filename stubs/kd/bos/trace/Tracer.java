/* Stand-in for the platform (not part of the permission module): tracing is off; spans record nothing. */
package kd.bos.trace;

public final class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
