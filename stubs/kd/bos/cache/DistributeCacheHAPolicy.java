/* Stand-in for the platform (not part of the permission module): the availability policy of a shared
   cache region; the in-process stand-in only keeps the flags. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean failover;
    private final boolean localFallback;

    public DistributeCacheHAPolicy(boolean failover, boolean localFallback) {
        this.failover = failover;
        this.localFallback = localFallback;
    }

    public boolean isFailover() {
        return failover;
    }

    public boolean isLocalFallback() {
        return localFallback;
    }
}
