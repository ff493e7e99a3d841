/* Stand-in for the host platform's service factory: the implementation registered under META-INF/services. */
package kd.bos.service;

import java.util.ServiceLoader;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        return ServiceLoader.load(type).findFirst().orElse(null);
    }
}
