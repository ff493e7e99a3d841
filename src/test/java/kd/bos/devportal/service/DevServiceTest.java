/*
 * What IDevService, the portal menu and the service results do: the apps and clouds a user
 * may manage, permission and lock checks, form locks and the environment switches.
 */
package kd.bos.devportal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.devportal.api.DevPortalServiceResult;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.service.result.DevPortalResultCodeEnum;
import kd.bos.devportal.service.result.DevPortalServiceResultBuilder;
import kd.bos.portal.service.IPortalAppMenuFacade;
import kd.bos.service.ServiceFactory;

class DevServiceTest extends DevPortalTestBase {

    @Test
    void appsJoinIsolationRowsAndOwnAppsAndFollowTheirClear() {
        // Apart mode is needed here; without a governance mode these lists come back empty.
        System.setProperty(MODE, "apart");
        isolation(1L, 3L, false, app3, cloud1);
        // getPermissionApps gives only the apps from isolation rows, getUserApps the apps user 1
        // created, and getPermissionAppByUser their union.
        assertEquals(Set.of("app3"), devService.getPermissionApps(1L));
        assertEquals(Set.of("app1"), devService.getUserApps(1L));
        assertEquals(Set.of("app1", "app3"), devService.getPermissionAppByUser(1L));

        // app4 is created after the union was read, and the cached result still omits it until
        // clearUserAppPermission drops the entry.
        save("bos_devportal_bizapp", "app4", "creater_id", 1L);
        assertEquals(Set.of("app1", "app3"), devService.getPermissionAppByUser(1L));
        devService.clearUserAppPermission(1L);
        assertEquals(Set.of("app1", "app3", "app4"), devService.getPermissionAppByUser(1L));
    }

    @Test
    void cloudsJoinIsolationRowsAndOwnCloudsAndFollowTheirClear() {
        System.setProperty(MODE, "apart");
        // cloud1 is user 1's own and cloud3 comes from the isolation row; the union holds both.
        isolation(1L, 3L, false, app1, cloud3);
        assertEquals(Set.of("cloud1", "cloud3"), devService.getPermissionCloudByUser(1L));

        save("bos_devportal_bizcloud", "cloud4", "creater_id", 1L);
        devService.clearUserCloudPermission(1L);
        assertEquals(Set.of("cloud1", "cloud3", "cloud4"), devService.getPermissionCloudByUser(1L));
    }

    @Test
    void withoutGovernanceNothingIsListedAndCentralModeCountsOnlyAdminRows() {
        // With no mode, even admin user 1, who owns app1, gets empty lists.
        isolation(2L, 1L, true, app1, cloud1);
        assertTrue(devService.getPermissionAppByUser(1L).isEmpty());
        assertTrue(devService.getPermissionCloudByUser(1L).isEmpty());

        // In unified mode, user 2 gets app1 through the admin row from above. The non-admin row
        // for user 3 adds nothing, so user 3 has only its own app3 and cloud3.
        System.setProperty(MODE, "unified");
        isolation(3L, 1L, false, app1, cloud1);
        assertEquals(Set.of("app1"), devService.getPermissionAppByUser(2L));
        assertEquals(Set.of("app3"), devService.getPermissionAppByUser(3L));
        assertEquals(Set.of("cloud3"), devService.getPermissionCloudByUser(3L));
    }

    @Test
    void verifyPermissionChecksTheUsersAppsAndClouds() {
        // With no governance mode every check passes, even for app3, which the caller did not
        // create.
        assertTrue(devService.verifyPermission("item", "app3"));

        System.setProperty(MODE, "apart");
        assertTrue(devService.verifyPermission("item", "app1"));
        assertFalse(devService.verifyPermission("item", "app3"));
        // The third argument picks the set checked: "verifyCloud" checks clouds, "verifyApp"
        // checks apps.
        assertTrue(devService.verifyPermission("item", "cloud1", "verifyCloud"));
        assertFalse(devService.verifyPermission("item", "cloud3", "verifyCloud"));
        assertFalse(devService.verifyPermission("item", "app3", "verifyApp"));
        // A blank or unknown mode fails even for app1, which the caller owns.
        assertFalse(devService.verifyPermission("item", "app1", " "));
        assertFalse(devService.verifyPermission("item", "app1", "verifyOther"));
    }

    @Test
    void locksTellWhichFormsAreLockedAndByWhom() {
        save("bos_app_locking", null, "formnumber", "form_a", "account", "bob");

        // form_b has no lock row, so it reads as unlocked.
        assertTrue(devService.isLockFormByNumber("form_a"));
        assertFalse(devService.isLockFormByNumber("form_b"));
        assertEquals(Set.of("form_a"), devService.getAllLockForm());
        assertEquals("bob", devService.getLockInfo("form_a"));
    }

    @Test
    void verifyLockPassesOnlyTheHolder() {
        save("bos_app_locking", null, "formnumber", "form_a", "account", "bob");
        save("bos_app_locking", null, "formnumber", "form_b", "account", "admin");

        // bob holds form_a and the caller is "admin", so the check is refused. The message carries
        // both the item text and bob.
        Map<String, Object> refused = devService.verifyLock("表单A", "form_a");
        assertEquals(false, refused.get("success"));
        assertTrue(((String) refused.get("message")).contains("bob"));
        assertTrue(((String) refused.get("message")).contains("表单A"));
        // form_b is held by the caller's own user name, and form_c has no lock at all; both pass.
        assertEquals(true, devService.verifyLock("表单B", "form_b").get("success"));
        assertEquals(true, devService.verifyLock("表单C", "form_c").get("success"));
    }

    @Test
    void deleteLockReleasesTheForm() {
        save("bos_app_locking", null, "formnumber", "form_a", "account", "bob");
        save("bos_app_locking", null, "formnumber", "form_b", "account", "bob");
        assertTrue(devService.isLockFormByNumber("form_a"));
        // This read fills the all-locks cache, so the assert after deleteLock shows that
        // deleteLock refreshes it.
        assertEquals(Set.of("form_a", "form_b"), devService.getAllLockForm());

        devService.deleteLock("form_a");

        assertFalse(devService.isLockFormByNumber("form_a"));
        assertEquals(Set.of("form_b"), devService.getAllLockForm());
    }

    @Test
    void enableDevPortalFollowsItsRulesInOrder() throws SQLException {
        // Without the CDP property, CDP is off and the portal is enabled.
        assertFalse(devService.enableCdp());
        assertTrue(devService.enableDevPortal());

        System.setProperty(CDP, "true");
        System.setProperty("isv.type", "4");
        System.setProperty("isv.id", "kingdee");
        // With CDP on and isv.type 4, the portal is enabled for this isv.id and disabled for
        // isv_a. Switching isv.type to 2 enables it again.
        assertTrue(devService.enableDevPortal());
        System.setProperty("isv.id", "isv_a");
        assertFalse(devService.enableDevPortal());
        System.setProperty("isv.type", "2");
        assertTrue(devService.enableDevPortal());

        System.setProperty("isv.type", "4");
        // Clears any cached region so the region is read from the parameter table.
        DevportalCache.cacheEnvRegion(null);
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive between connections, so the
        // service sees the row inserted here.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1")) {
            connection.createStatement().execute("INSERT INTO T_BAS_DEFAULT_PARAMS VALUES ('"
                    + reversedBase64("envRegion") + "', '" + reversedBase64("OEM") + "')");
            try {
                assertTrue(devService.isOEMEnv());
                // Even with isv.id still isv_a, an OEM region enables the portal.
                assertTrue(devService.enableDevPortal());
            } finally {
                // Removes the row so later tests see no OEM region.
                connection.createStatement().execute("DELETE FROM T_BAS_DEFAULT_PARAMS");
            }
        }
    }

    /** The parameter table stores keys and values as Base64 text written backwards. */
    private static String reversedBase64(String text) {
        // Encodes the UTF-8 bytes, then reverses the characters; "OEM" encodes to "T0VN" and is
        // stored as "NV0T".
        return new StringBuilder(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))).reverse().toString();
    }

    @Test
    void portalMenuHidesAppsByTheSwitches() {
        IPortalAppMenuFacade menu = ServiceFactory.getService(IPortalAppMenuFacade.class);
        // Without the CDP and isv switches, two app ids are hidden.
        assertEquals(Set.of("4X2M/PG1XB08", "0MKR+6YKYTIV"), menu.getHideAppIds(1L));

        System.setProperty(CDP, "true");
        System.setProperty("isv.type", "4");
        // With CDP on and isv.type 4, a different set of three is hidden. Only "0MKR+6YKYTIV" is
        // hidden in both cases.
        assertEquals(Set.of("83bfebc800003dac", "0P81P2BMNRN+", "0MKR+6YKYTIV"), menu.getHideAppIds(1L));
    }

    @Test
    void resultsCarryTheCodeOfTheirEnum() {
        // errorOf sets success to false, takes the code from the enum (502 here) and passes
        // message and data through unchanged.
        DevPortalServiceResult<String> error = DevPortalServiceResultBuilder.errorOf(DevPortalResultCodeEnum.ERROR_PARAM, "缺少参数", "data");
        assertEquals(false, error.getSuccess());
        assertEquals("502", error.getCode());
        assertEquals("缺少参数", error.getMessage());
        assertEquals("data", error.getData());
        // success(null) still carries code 200; error() with no arguments supplies a default
        // message.
        assertEquals("200", DevPortalServiceResultBuilder.success(null).getCode());
        assertEquals("授权失败", DevPortalServiceResultBuilder.error().getMessage());
    }
}
