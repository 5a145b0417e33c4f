/*
 * Finds the implementation of a permission-common service interface through the
 * java.util.ServiceLoader registrations (META-INF/services/<interface>), the same lookup the
 * platform's ServiceFactory uses. Each implementation is created once and then reused.
 */
package kd.bos.permission.common.factory;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class PermCommonServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>(4);

    private PermCommonServiceFactory() {
    }

    /**
     * @return the registered implementation of serviceClass, never null
     * @throws KDException when no implementation is registered
     */
    public static Object getService(Class<?> serviceClass) {
        Object service = SERVICES.computeIfAbsent(serviceClass, c -> {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Iterator<?> it = ServiceLoader.load(c, cl != null ? cl : PermCommonServiceFactory.class.getClassLoader()).iterator();
            return it.hasNext() ? it.next() : null;
        });
        if (service == null) {
            throw new KDException("no service registered for " + serviceClass.getName());
        }
        return service;
    }
}
