/* Stand-in for the platform (not part of the permission module): how a dispatched job runs. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
