/* Stand-in for the platform (not part of the permission module): an entity tracing span that records
   nothing and is never real-time. */
package kd.bos.dataentity.trace;

public final class EntityTraceSpan implements AutoCloseable {
    EntityTraceSpan() {
    }

    public boolean isRealtime() {
        return false;
    }

    public void addLocaleTag(String key, Object value) {
    }

    @Override
    public void close() {
    }
}
