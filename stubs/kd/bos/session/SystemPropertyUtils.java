/* Stand-in for the host platform's settings: <tenantId>.<key>, else <key>, from Java system properties, else the default. */
package kd.bos.session;

public class SystemPropertyUtils {
    public static String getStringExt(String tenantId, String key, String defaultValue) {
        return System.getProperty(tenantId + "." + key, System.getProperty(key, defaultValue));
    }

    public static boolean getBooleanExt(String tenantId, String key, boolean defaultValue) {
        return Boolean.parseBoolean(getStringExt(tenantId, key, String.valueOf(defaultValue)));
    }
}
