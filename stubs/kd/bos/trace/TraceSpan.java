/* Stand-in for the platform (not part of the permission module): a tracing span that records nothing. */
package kd.bos.trace;

public final class TraceSpan implements AutoCloseable {
    TraceSpan() {
    }

    public void addTag(String key, String value) {
    }

    @Override
    public void close() {
    }
}
