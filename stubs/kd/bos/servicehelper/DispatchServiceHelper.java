/* Stand-in for the platform (not part of the permission module): calls a business service of an app by
   name. The host registers the service objects (register); a call runs the public method of that name
   whose parameters take the arguments, by reflection. A call with a blank cloud finds the service by app and
   name alone. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private static String key(String cloudId, String appId, String serviceName) {
        return String.valueOf(cloudId).toLowerCase() + "/" + String.valueOf(appId).toLowerCase() + "/" + serviceName;
    }

    /** Host hook: registers a service under its cloud, app and name; null removes it. */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        if (service == null) {
            SERVICES.remove(key(cloudId, appId, serviceName));
        } else {
            SERVICES.put(key(cloudId, appId, serviceName), service);
        }
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = SERVICES.get(key(cloudId, appId, serviceName));
        if (service == null && StringUtils.isBlank(cloudId)) {
            String appAndName = key("", appId, serviceName);
            service = SERVICES.entrySet().stream().filter(e -> e.getKey().endsWith(appAndName))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
        }
        if (service == null) {
            throw new KDException("no service " + serviceName + " in app " + appId + " of cloud " + cloudId);
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new KDException(String.valueOf(cause));
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage());
                }
            }
        }
        throw new KDException("service " + serviceName + " has no method " + methodName + " for these arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
