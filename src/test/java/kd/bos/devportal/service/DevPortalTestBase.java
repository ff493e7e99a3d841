/*
 * Sets up what the host would for each test: the request context of user 1 (an admin), users 1 to
 * 3, an app and a cloud created by user 1 and one created by user 3. It removes every row, setting,
 * open page and cache entry a test may leave.
 */
package kd.bos.devportal.service;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devportal.api.DevPortalService;
import kd.bos.devportal.api.IDevService;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.mvc.SessionManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

abstract class DevPortalTestBase {
    /**
     * The test sets the governance mode with System.setProperty. tearDownHost clears it again, so
     * a test with no setting runs without governance.
     */
    static final String MODE = "dev_governance_mode";
    static final String CDP = "bos.cdp.enable";
    /**
     * Every entity a test writes to; all of their rows are deleted after each test.
     */
    private static final String[] ENTITIES = {"bos_user", "bos_devportal_bizapp", "bos_devportal_bizcloud",
            "bos_app_isolation", "bos_app_locking", "bos_devportal_unitrelform", "bos_formmeta", "ide_pluginscript"};
    private static final String[] SETTINGS = {MODE, CDP, "isv.id", "isv.type"};

    final IDevService devService = ServiceFactory.getService(IDevService.class);
    final DevPortalService portalService = ServiceFactory.getService(DevPortalService.class);
    DynamicObject app1;
    DynamicObject cloud1;
    DynamicObject app3;
    DynamicObject cloud3;

    @BeforeEach
    void setUpHost() {
        // Parameters are read per tenant, so the context needs a tenant id.
        RequestContext.get().setTenantId("t1");
        RequestContext.get().setCurrUserId(1L);
        // This user name is compared with lock holders, so a lock held by "admin" counts as the
        // caller's own.
        RequestContext.get().setUserName("admin");
        // Only user 1, the caller, is an admin. Users 2 and 3 serve as grantees and as foreign
        // creators.
        save("bos_user", 1L, "isadmin", true);
        save("bos_user", 2L, "isadmin", false);
        save("bos_user", 3L, "isadmin", false);
        // Keeps each saved row so tests can place it as a basedata value in isolation rows.
        app1 = save("bos_devportal_bizapp", "app1", "creater_id", 1L);
        cloud1 = save("bos_devportal_bizcloud", "cloud1", "creater_id", 1L);
        app3 = save("bos_devportal_bizapp", "app3", "creater_id", 3L);
        cloud3 = save("bos_devportal_bizcloud", "cloud3", "creater_id", 3L);
    }

    @AfterEach
    void tearDownHost() {
        // Going through deleteLock also drops the cached lock entries, which the raw delete below
        // would leave behind.
        for (String form : new String[]{"form_a", "form_b"}) {
            devService.deleteLock(form);
        }
        for (String entity : ENTITIES) {
            DeleteServiceHelper.delete(entity, null);
        }
        // DevportalCache is a static map. Without these clears, permission sets cached in one test
        // would answer reads in the next.
        for (long userId = 1; userId <= 3; userId++) {
            for (String mode : new String[]{"apart", "unified"}) {
                DevportalCache.clearPermission(userId, mode);
            }
            devService.clearUserAppPermission(userId);
            devService.clearUserCloudPermission(userId);
        }
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        // Drops open pages registered by the script debug test.
        SessionManager.getCurrent().getViews().clear();
        // Null drops the cached region, so the OEM test reads the region from the parameter table.
        DevportalCache.cacheEnvRegion(null);
    }

    /**
     * namesAndValues alternates property names and values. An odd count fails at the i + 1 read.
     * id may be null for rows that tests never look up by key.
     */
    static DynamicObject save(String entity, Object id, Object... namesAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /** An isolation row of the account, created by creater, holding the app and the cloud. */
    static DynamicObject isolation(long account, long creater, boolean admin, DynamicObject app, DynamicObject cloud) {
        // Both collections are read through get, so they are created empty on first use and then
        // receive one entry each.
        DynamicObject row = save("bos_app_isolation", null, "account_id", account, "creater_id", creater, "admin", admin);
        ((DynamicObjectCollection) row.get("isolationapp")).addNew().set("fbasedataid", app);
        ((DynamicObjectCollection) row.get("isolationcloud")).addNew().set("fbasedataid", cloud);
        return row;
    }
}
