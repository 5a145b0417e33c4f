/* Stand-in for the platform (not part of the permission module): proxies named after the extension interface. */
package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.extplugin.PluginProxy;

public class PluginProxyImpl implements IPluginProxyUtil {
    @Override
    public <T> PluginProxy<T> create(T defaultExtension, Class<T> type) {
        return PluginProxy.create(defaultExtension, type, type.getName());
    }
}
