/*
 * Caches the dev portal's permission sets, form locks and environment region as text (JSON for
 * sets), keyed by user, governance mode and form. A null value drops an entry.
 */
package kd.bos.devportal.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DevportalCache {
    private static final Map<String, String> CACHE = Collections.synchronizedMap(new HashMap<>());
    private static final String PERMISSION = "permission_";
    private static final String PERMISSION_USER = "permissionUser_";
    private static final String PERMISSION_CLOUDS = "permissionClouds_";
    private static final String PERMISSION_CLOUDS_USER = "permissionCloudsUser_";
    private static final String LOCK = "lock_";
    private static final String ALL_LOCK = "allLock";
    private static final String ENV_REGION = "envRegion";

    public static String getPermission(Long userId, String mode) {
        return CACHE.get(modeKey(PERMISSION, userId, mode));
    }

    public static void putPermission(String apps, Long userId, String mode) {
        CACHE.put(modeKey(PERMISSION, userId, mode), apps);
    }

    public static String getPermissionUser(Long userId) {
        return CACHE.get(PERMISSION_USER + userId);
    }

    public static void putPermissionByUser(String apps, Long userId) {
        CACHE.put(PERMISSION_USER + userId, apps);
    }

    public static String getPermissionClouds(Long userId, String mode) {
        return CACHE.get(modeKey(PERMISSION_CLOUDS, userId, mode));
    }

    public static void putPermissionClouds(String clouds, Long userId, String mode) {
        CACHE.put(modeKey(PERMISSION_CLOUDS, userId, mode), clouds);
    }

    public static String getPermissionCloudsUser(Long userId) {
        return CACHE.get(PERMISSION_CLOUDS_USER + userId);
    }

    public static void putPermissionCloudsByUser(String clouds, Long userId) {
        CACHE.put(PERMISSION_CLOUDS_USER + userId, clouds);
    }

    /**
     * Drops the isolation apps and clouds of the user in that mode.
     */
    public static void clearPermission(Long userId, String mode) {
        CACHE.remove(modeKey(PERMISSION, userId, mode));
        CACHE.remove(modeKey(PERMISSION_CLOUDS, userId, mode));
    }

    public static void clearPermissionUser(Long userId) {
        CACHE.remove(PERMISSION_USER + userId);
    }

    public static void clearPermissionCloudUser(Long userId) {
        CACHE.remove(PERMISSION_CLOUDS_USER + userId);
    }

    /**
     * All locked forms when isAll is true.
     */
    public static String getLock(boolean isAll) {
        return isAll ? CACHE.get(ALL_LOCK) : null;
    }

    public static void putLock(String lockForms) {
        CACHE.put(ALL_LOCK, lockForms);
    }

    /**
     * The holder of the form's lock, or all locked forms when isAll is true.
     */
    public static String getLock(String formNumber, boolean isAll) {
        return isAll ? getLock(true) : CACHE.get(LOCK + formNumber);
    }

    public static void putLock(String formNumber, String userName) {
        CACHE.put(LOCK + formNumber, userName);
    }

    /**
     * The key of a user's entry in a governance mode, shared by its get, put and clear.
     */
    private static String modeKey(String prefix, Long userId, String mode) {
        return prefix + userId + "_" + mode;
    }

    public static String getEnvRegion() {
        return CACHE.get(ENV_REGION);
    }

    public static void cacheEnvRegion(String envRegion) {
        CACHE.put(ENV_REGION, envRegion);
    }
}
