/* Stand-in for the platform (not part of the permission module): one call made on an extension plug-in. */
package kd.bos.extplugin;

@FunctionalInterface
public interface PluginCall<T, R> {
    R call(T plugin);
}
