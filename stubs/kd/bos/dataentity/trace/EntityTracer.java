/* Stand-in for the platform (not part of the permission module): entity tracing is off. */
package kd.bos.dataentity.trace;

public final class EntityTracer {
    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
