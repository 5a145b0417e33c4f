/* Stand-in for the platform (not part of the permission module): a callback with free parameters. */
package kd.bos.base.utils;

@FunctionalInterface
public interface IBaseCallbackHandler {
    Object handle(Object... params);
}
