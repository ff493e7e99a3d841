/*
 * Answers development-portal questions for the current tenant and user: which apps and clouds a
 * user may manage, which forms are locked and by whom, and whether CDP, the dev portal and an OEM
 * environment are on. Permission sets come from two sources, isolation records in
 * bos_app_isolation and objects the user created. Each source is cached separately in
 * DevportalCache as JSON and merged on read. The verify methods pass these results to
 * PermissionVerify and LockVerify, and the switch checks catch every exception and fall back to
 * false.
 */
package kd.bos.devportal.service;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.api.IDevService;
import kd.bos.devportal.business.LockVerify;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.entity.ISVInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.session.SystemPropertyUtils;

public class DevServiceImpl implements IDevService {
    private static Log log = LogFactory.getLog(DevServiceImpl.class);
    private static final String BOS_APP_ISOLATION = "bos_app_isolation";
    private static final String ISOLATION_APP = "isolationapp";
    private static final String ISOLATION_CLOUD = "isolationcloud";
    private static final String BOS_APP_LOCKING = "bos_app_locking";
    private static final String FORMNUMBER = "formnumber";

    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    private static final String ENV_REGION_KEY = "envRegion";

    private static final String OEM = "OEM";

    /**
     * ISV ids listed here get the dev portal enabled in enableDevPortal, whatever their type or
     * environment.
     */
    private static final Set<String> ISV_WHITE_LIST = new HashSet<>(4);

    static {
        ISV_WHITE_LIST.add("kingdee");
        ISV_WHITE_LIST.add("kdxk");
        ISV_WHITE_LIST.add("kdtest");
        ISV_WHITE_LIST.add("test");
    }

    /**
     * ISV type value treated as a customer; any other type on a non-null ISV enables the dev
     * portal.
     */
    private static final String CUSTOMER = "4";

    /**
     * Without a dev_governance_mode parameter this returns an empty set. Otherwise it reads two
     * cached JSON sets: isolation apps keyed by user and mode, and self-created apps keyed by
     * user. It rebuilds and caches whichever is missing, then returns their union. Example:
     * isolation {A,B} and created {B,C} give {A,B,C}.
     */
    @Override
    public Set<String> getPermissionAppByUser(Long userId) {

        String mode = (String) DevportalVerify.getParameter("dev_governance_mode");
        if (mode == null) {
            return new HashSet<>(16);
        }

        String allApps = DevportalCache.getPermission(userId, mode);
        String userApps = DevportalCache.getPermissionUser(userId);
        Set<String> permissionApps;
        if (allApps != null) {
            permissionApps = SerializationUtils.fromJsonString(allApps, Set.class);
        } else {
            permissionApps = getPermissionApps(userId);
            allApps = SerializationUtils.toJsonString(permissionApps);
            DevportalCache.putPermission(allApps, userId, mode);
        }

        Set<String> userPermissionApps;
        if (userApps != null) {
            userPermissionApps = SerializationUtils.fromJsonString(userApps, Set.class);
        } else {
            userPermissionApps = getUserApps(userId);
            userApps = SerializationUtils.toJsonString(userPermissionApps);
            DevportalCache.putPermissionByUser(userApps, userId);
        }

        log.debug("permissionApps: " + permissionApps + " userPermissionApps: " + userPermissionApps);
        // The merge happens after both parts were serialized, so each cache entry keeps only its
        // own part.
        permissionApps.addAll(userPermissionApps);
        return permissionApps;

    }


    /**
     * Same cache-or-rebuild flow as getPermissionAppByUser, but for cloud ids: isolation clouds
     * keyed by user and mode, plus clouds the user created, returned as their union. A missing
     * governance mode yields an empty set.
     */
    @Override
    public Set<String> getPermissionCloudByUser(Long userId) {
        String mode = (String) DevportalVerify.getParameter("dev_governance_mode");
        if (mode == null) {
            return Collections.emptySet();
        }
        // Both branches below replace these initial sets with the cached or rebuilt values.
        Set<String> permissionClouds = new HashSet<>(8);
        Set<String> userSelfClouds = new HashSet<>(8);
        String permissionCloudStr = DevportalCache.getPermissionClouds(userId, mode);
        String userSelfCloudStr = DevportalCache.getPermissionCloudsUser(userId);
        if (permissionCloudStr != null) {
            permissionClouds = SerializationUtils.fromJsonString(permissionCloudStr, Set.class);
        } else {
            permissionClouds = getPermissionClouds(userId);
            permissionCloudStr = SerializationUtils.toJsonString(permissionClouds);
            DevportalCache.putPermissionClouds(permissionCloudStr, userId, mode);
        }
        if (userSelfCloudStr != null) {
            userSelfClouds = SerializationUtils.fromJsonString(userSelfCloudStr, Set.class);
        } else {
            userSelfClouds = getUserSelfClouds(userId);
            userSelfCloudStr = SerializationUtils.toJsonString(userSelfClouds);
            DevportalCache.putPermissionCloudsByUser(userSelfCloudStr, userId);
        }


        log.info("permissionClouds: " + permissionClouds + " userPermissionClouds: " + userSelfClouds);
        permissionClouds.addAll(userSelfClouds);
        return permissionClouds;
    }

    /**
     * Loads the user's bos_app_isolation rows directly rather than through the cache, and collects
     * the ids of the apps referenced by each row's isolationapp entries.
     */
    @Override
    public Set<String> getPermissionApps(Long userId) {
        //从应用隔离初始化表获取应用权限管理的用户数据
        Set<String> permissionApps = new HashSet<>(16);
        QFilter q1 = new QFilter("account", "=", userId);
        // When isApart() is false only rows flagged admin count; otherwise any row for the account
        // does.
        if (!DevportalVerify.isApart()) {
            QFilter q2 = new QFilter("admin", "=", true);
            q1.and(q2);
        }
        QFilter[] qFilters = new QFilter[]{q1};
        DynamicObject[] apps = BusinessDataServiceHelper.load(BOS_APP_ISOLATION, ISOLATION_APP, qFilters);
        if (apps.length > 0) {
            for (DynamicObject object : apps) {
                DynamicObjectCollection isolations = (DynamicObjectCollection) object.get(ISOLATION_APP);
                for (DynamicObject isolation : isolations) {
                    DynamicObject app = (DynamicObject) isolation.get("fbasedataid");
                    // Entries whose referenced app is missing are skipped instead of adding null.
                    if (app != null) {
                        String bizAppId = (String) app.get("id");
                        permissionApps.add(bizAppId);
                    }
                }
            }
        }
        log.debug("method: getPermissionApps()  permissionApps: " + permissionApps);
        return permissionApps;
    }

    /**
     * Collects ids of bos_devportal_bizapp records whose creater is the user, loaded through the
     * business-data cache; an empty map gives an empty set.
     */
    @Override
    public Set<String> getUserApps(Long userId) {
        Set<String> userApps = new HashSet<>(16);
        String field = "id";
        QFilter filter = new QFilter("creater", "=", userId);
        QFilter[] filters = new QFilter[]{filter};
        Map<Object, DynamicObject> apps = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZAPP, field, filters);
        for (Map.Entry<Object, DynamicObject> entry : apps.entrySet()) {
            DynamicObject app = entry.getValue();
            if (app != null) {
                String id = (String) app.get("id");
                userApps.add(id);
            }
        }
        log.debug("method: getUserApps() userApps: " + userApps);
        return userApps;
    }

    /**
     * A form counts as locked exactly when getLockInfo finds an account for it.
     */
    @Override
    public boolean isLockFormByNumber(String formNumber) {
        return getLockInfo(formNumber) != null;
    }

    /**
     * Returns every locked form number, serving the cached JSON set when present; otherwise it
     * reads all bos_app_locking rows with no filter and caches the result.
     */
    @Override
    public Set<String> getAllLockForm() {
        Set<String> lockForms = new HashSet<>(16);
        String lockForm = DevportalCache.getLock(true);
        if (lockForm != null) {
            return SerializationUtils.fromJsonString(lockForm, Set.class);
        }
        Map<Object, DynamicObject> lockCache = BusinessDataServiceHelper.loadFromCache(BOS_APP_LOCKING, FORMNUMBER, null);
        for (Map.Entry<Object, DynamicObject> lockInfo : lockCache.entrySet()) {
            DynamicObject value = lockInfo.getValue();
            String formNumber = value.getString(FORMNUMBER);
            lockForms.add(formNumber);
        }
        // An empty result is not cached, so while nothing is locked every call goes back to
        // loadFromCache.
        if (!lockForms.isEmpty()) {
            DevportalCache.putLock(SerializationUtils.toJsonString(lockForms));
        }
        log.debug("method: getAllLockForm() lockForms: " + lockForms);
        return lockForms;
    }

    /**
     * Returns the account holding the lock on a form, or null when there is none. It checks the
     * per-form cache first, then loads the single matching bos_app_locking row and caches its
     * account. A miss is not cached, so unlocked forms are looked up on every call.
     */
    @Override
    public String getLockInfo(final String formNumber) {
        String userName = DevportalCache.getLock(formNumber, false);
        if (userName != null) {
            return userName;
        }
        String field = "account, accounttype";
        QFilter qFilter = new QFilter(FORMNUMBER, "=", formNumber);
        QFilter[] qFilters = new QFilter[]{qFilter};
        DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache(BOS_APP_LOCKING, field, qFilters);
        if (appInfo == null) {
            return null;
        }
        userName = appInfo.getString("account");
        DevportalCache.putLock(formNumber, userName);
        log.info("method: getLockInfo() userName: " + userName);
        return userName;
    }

    @Override
    public void deleteLock(String formNumber) {
        LockVerify verify = new LockVerify();
        verify.deleteLock(formNumber);
    }

    /**
     * Checks the current request user's merged app permission set against the item and app via
     * PermissionVerify.
     */
    @Override
    public boolean verifyPermission(String item, String bizAppId) {
        Long userId = RequestContext.get().getCurrUserId();
        Set<String> userApp = getPermissionAppByUser(userId);
        PermissionVerify permissionVerify = new PermissionVerify(userApp, item, bizAppId);
        return permissionVerify.verify();
    }

    /**
     * Dispatches on verifyMode: verifyApp runs the app check above with bizObjId as the app id,
     * and verifyCloud checks the user's merged cloud set. A blank or any other mode returns false.
     */
    @Override
    public boolean verifyPermission(String item, String bizObjId, String verifyMode) {
        // The blank check also keeps a null mode away from the string switch, which would throw on
        // null.
        if (StringUtils.isBlank(verifyMode)) {
            return false;
        }
        boolean hasPermission = false;
        switch (verifyMode) {
            case "verifyApp":
                hasPermission = verifyPermission(item, bizObjId);
                break;
            case "verifyCloud":
                long userId = RequestContext.get().getCurrUserId();
                Set<String> permissionCloudByUser = getPermissionCloudByUser(userId);
                // Only the cloud set and bizObjId carry data here; the app set is null and the app
                // id is empty.
                PermissionVerify permissionVerify = new PermissionVerify(null, item, "", permissionCloudByUser, bizObjId);
                hasPermission = permissionVerify.veryfyCloud();
                break;
        }

        return hasPermission;
    }

    /**
     * isLockFormByNumber calls getLockInfo itself, so the lookup runs twice, and isLock and
     * userName come from separate calls.
     */
    @Override
    public Map<String, Object> verifyLock(String item, String bizNumber) {
        boolean isLock = isLockFormByNumber(bizNumber);
        String userName = getLockInfo(bizNumber);
        LockVerify lockVerify = new LockVerify(userName, isLock);
        return lockVerify.verify(item);
    }

    /**
     * Returns true when the environment region is OEM. A cached region answers directly; otherwise
     * the region is read from T_BAS_DEFAULT_PARAMS, where the key and the value are both stored as
     * reversed Base64 text.
     */
    @Override
    public boolean isOEMEnv() {
        try {
            String envRegion = DevportalCache.getEnvRegion();
            if (envRegion != null) {
                return StringUtils.equals(envRegion, OEM);
            }
            String sql = "SELECT FPARAM_VALUE FROM T_BAS_DEFAULT_PARAMS WHERE FPARAM_KEY = ?";
            SqlParameter[] parameters = new SqlParameter[1];
            // The lookup key is envRegion encoded as UTF-8 Base64 and then written backwards.
            String encodeString = Base64.getEncoder().encodeToString(ENV_REGION_KEY.getBytes(StandardCharsets.UTF_8));
            StringBuilder keyBuilder = new StringBuilder(encodeString);
            String reverse = keyBuilder.reverse().toString();
            parameters[0] = new SqlParameter(":FPARAM_KEY", Types.VARCHAR, reverse);
            String encodeValue = DB.query(DBRoute.basedata, sql, parameters, rs -> {
                if (rs.next()) {
                    return rs.getString("FPARAM_VALUE");
                }
                return null;
            });
            boolean isOEMEnv = false;
            // With no row or a blank value the region defaults to standard, and that default is
            // cached too, so the table is read only on a cache miss.
            envRegion = "standard";
            if (StringUtils.isNotBlank(encodeValue)) {
                StringBuilder valueBuilder = new StringBuilder(encodeValue);
                String reverseValue = valueBuilder.reverse().toString();
                envRegion = new String(Base64.getDecoder().decode(reverseValue));
                isOEMEnv = StringUtils.equals(envRegion, OEM);
            }
            DevportalCache.cacheEnvRegion(envRegion);
            return isOEMEnv;
        } catch (Exception e) {
            log.error("DevService isOEM error", e);
            return false;
        }
    }

    /**
     * Decides whether the dev portal is on by checking rules in order, and the first matching rule
     * returns.
     */
    @Override
    public boolean enableDevPortal() {
        try {
            // 1、cdp 为false，关闭该功能
            if (!this.enableCdp()) {
                // With CDP off this returns true, so DevPortalAPPMenuImpl hides only the id tied
                // to its own CDP check.
                return true;
            }
            ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
            // 2、白名单内，给权限
            if (isvInfo != null && StringUtils.isNotBlank(isvInfo.getId()) && ISV_WHITE_LIST.contains(isvInfo.getId())) {
                return true;
            }
            // 3、非客户，给权限
            if (isvInfo != null && !StringUtils.equals(isvInfo.getType(), CUSTOMER)) {
                return true;
            }
            // 4、oem环境，给权限
            if (!this.isOEMEnv()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("DevService enableDevPortal error", e);
            return false;
        }
    }

    /**
     * Reads the tenant's bos.cdp.enable system property, defaulting to false when it is unset; any
     * exception also gives false.
     */
    @Override
    public boolean enableCdp() {
        try {
            String key = "bos.cdp.enable";
            String tenantId = RequestContext.get().getTenantId();
            return SystemPropertyUtils.getBooleanExt(tenantId, key, Boolean.FALSE);
        } catch (Exception e) {
            log.error("DevService enableCdp error", e);
            return false;
        }
    }

    /**
     * Delegates to DevportalCache.clearPermissionUser; no other cache entry is touched here.
     */
    @Override
    public void clearUserAppPermission(Long userId) {
        DevportalCache.clearPermissionUser(userId);
    }

    /**
     * Delegates to DevportalCache.clearPermissionCloudUser; no other cache entry is touched here.
     */
    @Override
    public void clearUserCloudPermission(Long userId) {
        DevportalCache.clearPermissionCloudUser(userId);

    }

    /**
     * Cloud counterpart of getPermissionApps, but read through the business-data cache, and it
     * keeps each referenced cloud's primary key converted with String.valueOf. The same admin
     * filter applies when isApart() is false.
     */
    private Set<String> getPermissionClouds(Long userId) {
        Set<String> permissionClouds = new HashSet<>(8);
        QFilter q1 = new QFilter("account", "=", userId);
        if (!DevportalVerify.isApart()) {
            QFilter q2 = new QFilter("admin", "=", true);
            q1.and(q2);
        }
        QFilter[] qFilters = new QFilter[]{q1};
        Map<Object, DynamicObject> isolationCloudObj = BusinessDataServiceHelper.loadFromCache(BOS_APP_ISOLATION, ISOLATION_CLOUD, qFilters);

        for (Map.Entry<Object, DynamicObject> entry : isolationCloudObj.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            DynamicObjectCollection isolationClouds = (DynamicObjectCollection) dynamicObject.get(ISOLATION_CLOUD);
            for (DynamicObject isolationCloud : isolationClouds) {
                DynamicObject cloud = (DynamicObject) isolationCloud.get("fbasedataid");
                // Entries with a null cloud reference are skipped.
                if (cloud != null) {
                    String cloudId = String.valueOf(cloud.getPkValue());
                    permissionClouds.add(cloudId);
                }
            }
        }
        log.debug("method:getPermissionCloud() permissionClouds: %s", permissionClouds);
        return permissionClouds;
    }

    /**
     * Collects the primary keys, as strings, of bos_devportal_bizcloud records the user created,
     * loaded through the cache.
     */
    private Set<String> getUserSelfClouds(Long userId) {
        QFilter qFilter = new QFilter("creater", "=", userId);
        QFilter[] qFilters = new QFilter[]{qFilter};
        Map<Object, DynamicObject> selfClouds = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZCLOUD, "id", qFilters);
        Set<String> userSelfClouds = new HashSet<>(8);
        for (Map.Entry<Object, DynamicObject> entry : selfClouds.entrySet()) {
            DynamicObject selfCloud = entry.getValue();
            userSelfClouds.add(String.valueOf(selfCloud.getPkValue()));
        }
        log.debug("method:getUserSelfClouds() userSelfClouds: %s", userSelfClouds);
        return userSelfClouds;
    }
}
