/* Stand-in for the platform (not part of the permission module): calls the extension plug-ins registered
   for an extension interface (java.util.ServiceLoader registrations; none by default) and otherwise the
   default extension the caller passes in. */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginProxy<T> {
    private final T defaultExtension;
    private final Class<T> type;
    private final String extensionPointName;

    private PluginProxy(T defaultExtension, Class<T> type, String extensionPointName) {
        this.defaultExtension = defaultExtension;
        this.type = type;
        this.extensionPointName = extensionPointName;
    }

    public static <T> PluginProxy<T> create(T defaultExtension, Class<T> type, String extensionPointName) {
        return new PluginProxy<>(defaultExtension, type, extensionPointName);
    }

    /** The fourth argument (a filter on the plug-ins) is always null at the call sites; all plug-ins apply. */
    public static <T> PluginProxy<T> create(T defaultExtension, Class<T> type, String extensionPointName, Object filter) {
        return new PluginProxy<>(defaultExtension, type, extensionPointName);
    }

    public String getExtensionPointName() {
        return extensionPointName;
    }

    private List<T> plugins() {
        List<T> plugins = new ArrayList<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (T plugin : ServiceLoader.load(type, cl != null ? cl : type.getClassLoader())) {
            plugins.add(plugin);
        }
        return plugins;
    }

    /** The registered plug-ins replace the default: their results, or the default's when none is registered. */
    public <R> List<R> callReplaceIfPresent(PluginCall<T, R> call) {
        List<T> plugins = plugins();
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty()) {
            if (defaultExtension != null) {
                results.add(call.call(defaultExtension));
            }
            return results;
        }
        for (T plugin : plugins) {
            results.add(call.call(plugin));
        }
        return results;
    }

    /** The registered plug-ins' results, then the default's. */
    public <R> List<R> callBefore(PluginCall<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins()) {
            results.add(call.call(plugin));
        }
        if (defaultExtension != null) {
            results.add(call.call(defaultExtension));
        }
        return results;
    }
}
