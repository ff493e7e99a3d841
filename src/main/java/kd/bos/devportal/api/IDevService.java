/*
 * The development service of the dev portal: the apps and clouds a user may manage, the form
 * locks, and the CDP, dev portal and OEM switches. DevServiceImpl implements it and is registered
 * with the host under META-INF/services.
 */
package kd.bos.devportal.api;

import java.util.Map;
import java.util.Set;

public interface IDevService {

    Set<String> getPermissionAppByUser(Long userId);

    Set<String> getPermissionCloudByUser(Long userId);

    Set<String> getPermissionApps(Long userId);

    Set<String> getUserApps(Long userId);

    boolean isLockFormByNumber(String formNumber);

    Set<String> getAllLockForm();

    String getLockInfo(String formNumber);

    void deleteLock(String formNumber);

    boolean verifyPermission(String item, String bizAppId);

    boolean verifyPermission(String item, String bizObjId, String verifyMode);

    Map<String, Object> verifyLock(String item, String bizNumber);

    boolean isOEMEnv();

    boolean enableDevPortal();

    boolean enableCdp();

    void clearUserAppPermission(Long userId);

    void clearUserCloudPermission(Long userId);
}
