/* Stand-in for the platform (not part of the permission module): finds service implementations through
   java.util.ServiceLoader registrations (META-INF/services/<interface>); by name, among the registered
   interfaces whose simple name matches. Each implementation is created once and then reused. */
package kd.bos.service;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.exception.KDException;

public class ServiceFactory {
    private static final String PREFIX = "META-INF/services/";
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> clazz) {
        Object service = SERVICES.computeIfAbsent(clazz, c -> {
            Iterator<?> it = ServiceLoader.load(c, loader()).iterator();
            return it.hasNext() ? it.next() : null;
        });
        if (service == null) {
            throw new KDException("no service registered for " + clazz.getName());
        }
        return clazz.cast(service);
    }

    public static Object getService(String serviceName) {
        for (String name : registeredInterfaces()) {
            if (name.equals(serviceName) || name.endsWith("." + serviceName)) {
                try {
                    return getService(Class.forName(name, true, loader()));
                } catch (ClassNotFoundException e) {
                    // a registration for a type that is not on the class path: look further
                }
            }
        }
        throw new KDException("no service registered under the name " + serviceName);
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ServiceFactory.class.getClassLoader();
    }

    /** Names of the interfaces that have a registration file, from directories and jars on the class path. */
    private static java.util.Set<String> registeredInterfaces() {
        java.util.Set<String> names = new java.util.TreeSet<>();
        try {
            Enumeration<URL> dirs = loader().getResources(PREFIX);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    if (files != null) {
                        names.addAll(java.util.Arrays.asList(files));
                    }
                } else {
                    URLConnection con = url.openConnection();
                    if (con instanceof JarURLConnection) {
                        JarFile jar = ((JarURLConnection) con).getJarFile();
                        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                            String entry = en.nextElement().getName();
                            if (entry.startsWith(PREFIX) && entry.length() > PREFIX.length()) {
                                names.add(entry.substring(PREFIX.length()));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new KDException("cannot read the service registrations: " + e.getMessage());
        }
        return names;
    }
}
