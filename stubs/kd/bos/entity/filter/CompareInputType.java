/* Stand-in for the platform (not part of the permission module): what a compare type asks the user to
   enter. */
package kd.bos.entity.filter;

public enum CompareInputType {
    NONE, TEXT, INTEGER, DATE
}
