/* Stand-in for the platform (not part of the permission module): the kinds of data set join (the default join is INNER). */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
