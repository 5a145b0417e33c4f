/* Stand-in for the platform (not part of the permission module): creates extension plug-in proxies. */
package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.extplugin.PluginProxy;

public interface IPluginProxyUtil {
    <T> PluginProxy<T> create(T defaultExtension, Class<T> type);
}
