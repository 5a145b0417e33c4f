/* Stand-in for the platform (not part of the permission module): the same service lookup as ServiceFactory. */
package kd.bos.service;

public class ServiceSvcFactory {
    public static <T> T getService(Class<T> clazz) {
        return ServiceFactory.getService(clazz);
    }
}
