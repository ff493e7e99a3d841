/*
 * What DevPortalService does: grant and remove permissions, link a form to a business unit and
 * gather script debug data, with the rules a grant rests on.
 */
package kd.bos.devportal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.devportal.api.DevPortalServiceResult;
import kd.bos.devportal.enums.AssignPermMode;
import kd.bos.devportal.enums.AuthorizeType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DevPortalServiceTest extends DevPortalTestBase {
    /**
     * User 2 is the grantee in every call to grant(): a non-admin with no apps or clouds of its
     * own, so whatever it holds after a grant came from that grant.
     */
    private static final List<Object> USER_2 = Collections.singletonList(2L);

    /**
     * Always passes cloud1 as the cloud ids, so the clouds only take effect when the type covers
     * clouds.
     */
    private DevPortalServiceResult<?> grant(AuthorizeType type, AssignPermMode mode, String... appIds) {
        // The cast makes Arrays.asList build a List<Object>, which the service's parameter type
        // requires; a plain String... array would give a List<String>.
        return portalService.authorizeDevPortalPermission(USER_2, type, mode, Arrays.asList((Object[]) appIds),
                Collections.singletonList("cloud1"));
    }

    /**
     * Loads only the isolation rows whose account is user 2, which are the rows a grant to USER_2
     * writes.
     */
    private List<DynamicObject> isolationRows() {
        return BusinessDataServiceHelper.find("bos_app_isolation", new QFilter[]{new QFilter("account", "=", 2L)});
    }

    @Test
    void grantShowsAppsAndCloudsAtOnce() {
        // Unified mode is set before the first reads because, without a governance mode, these
        // lists are empty whatever rows exist.
        System.setProperty(MODE, "unified");
        assertTrue(devService.getPermissionAppByUser(2L).isEmpty());
        assertTrue(devService.getPermissionCloudByUser(2L).isEmpty());

        // The reads above may already have cached empty sets for user 2. The asserts below show
        // that the grant makes app1 and cloud1 visible without any explicit cache clear.
        DevPortalServiceResult<?> result = grant(AuthorizeType.authorizeAppAndCloud, AssignPermMode.APPEND, "app1");

        assertEquals("200", result.getCode());
        assertEquals(Set.of("app1"), devService.getPermissionAppByUser(2L));
        assertEquals(Set.of("cloud1"), devService.getPermissionCloudByUser(2L));
    }

    @Test
    void appendAddsOnlyNewIdsAndCoverReplacesThem() {
        System.setProperty(MODE, "unified");
        save("bos_devportal_bizapp", "app2", "creater_id", 1L);
        // User 2 starts with one admin row, created by user 1, that already holds app1 and cloud1.
        isolation(2L, 1L, true, app1, cloud1);

        // APPEND with app1 and app2: app1 is already held, so only app2 is added. The row ends
        // with 2 app entries, not 3.
        grant(AuthorizeType.authorizeApp, AssignPermMode.APPEND, "app1", "app2");
        assertEquals(Set.of("app1", "app2"), devService.getPermissionApps(2L));
        assertEquals(2, isolationRows().get(0).getDynamicObjectCollection(isolationApp()).size());

        // COVER replaces what user 2 held, leaving app3 alone and a single isolation row.
        grant(AuthorizeType.authorizeApp, AssignPermMode.COVER, "app3");
        assertEquals(Set.of("app3"), devService.getPermissionApps(2L));
        assertEquals(1, isolationRows().size());
    }

    /**
     * The collection getter takes the metadata property rather than its name, so the property is
     * looked up from the entity type.
     */
    private static MulBasedataProp isolationApp() {
        return (MulBasedataProp) EntityMetadataCache.getDataEntityType("bos_app_isolation").getProperty("isolationapp");
    }

    @Test
    void grantRefusesMissingUsersNonAdminsAndForeignAppsInApartMode() {
        // An empty user list is refused with 502, the ERROR_PARAM code, before any mode or caller
        // check.
        DevPortalServiceResult<?> noUsers = portalService.authorizeDevPortalPermission(Collections.emptyList(),
                AuthorizeType.authorizeApp, AssignPermMode.APPEND, null, null);
        assertEquals("502", noUsers.getCode());

        System.setProperty(MODE, "unified");
        // Caller user 3 is not an admin, so the grant is refused with 501 and no row is written.
        RequestContext.get().setCurrUserId(3L);
        assertEquals("501", grant(AuthorizeType.authorizeApp, AssignPermMode.APPEND, "app3").getCode());
        assertTrue(isolationRows().isEmpty());

        // The caller is still user 3. In apart mode app1, which was created by user 1, is not
        // among user 3's own apps, so the grant gives 502.
        System.setProperty(MODE, "apart");
        assertEquals("502", grant(AuthorizeType.authorizeApp, AssignPermMode.APPEND, "app1").getCode());
        assertTrue(isolationRows().isEmpty());
    }

    @Test
    void deleteRemovesTheUsersRowsAndInApartModeOnlyTheCallersOwn() {
        // User 2 gets two rows: one created by the caller (user 1) and one created by user 3.
        isolation(2L, 1L, true, app1, cloud1);
        isolation(2L, 3L, false, app1, cloud1);
        System.setProperty(MODE, "apart");

        // In apart mode, caller user 1 removes only the row it created. The row created by user 3
        // survives.
        assertEquals("200", portalService.deleteDevPortalPermissionByUser(2L).getCode());
        assertEquals(1, isolationRows().size());
        assertEquals(3L, isolationRows().get(0).get("creater_id"));

        // In unified mode the same call removes every remaining row of user 2, whoever created it.
        System.setProperty(MODE, "unified");
        portalService.deleteDevPortalPermissionByUser(2L);
        assertTrue(isolationRows().isEmpty());
    }

    @Test
    void addFormDevportalLinksTheFormToUnitAndApp() {
        // The unit and app ids are stored on the relation row exactly as passed.
        portalService.addFormDevportal("form_a", "unit_a", "app1");

        DynamicObject relation = BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform",
                new QFilter[]{new QFilter("form", "=", "form_a")});
        assertEquals("unit_a", relation.get("bizunit"));
        assertEquals("app1", relation.get("bizapp"));
    }

    @Test
    void initScriptDebugListsScriptsInPluginOrderSkippingOtherPlugins() {
        // The form's name is what initScriptDebug returns as formname.
        save("bos_formmeta", null, "number", "form_a", "name", new LocaleString("表单A"));
        save("ide_pluginscript", null, "txt_scriptname", "a.First", "txt_scriptnumber", "S1", "txt_scriptcontext_tag", "one()");
        save("ide_pluginscript", null, "txt_scriptname", "a.Second", "txt_scriptnumber", "S2", "txt_scriptcontext_tag", "two()");
        // a.First is listed twice, once with 0 as its second argument. The expected scripts hold
        // S1 only once, after S2, following the order of this list.
        List<Plugin> plugins = Arrays.asList(new Plugin("a.Second", 1), new Plugin("a.First", 0), new Plugin("a.First", 1));
        // Registers page1 as an open view whose show parameter names form_a and carries the plugin
        // list.
        SessionManager.getCurrent().getViews().put("page1", () -> new FormShowParameter("form_a", new FormConfig(plugins)));

        Map<String, Object> result = portalService.initScriptDebug("page1");

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("表单A", result.get("formname"));
        assertEquals(Arrays.asList(Map.of("scriptnumber", "S2", "scriptcode", "two()"),
                Map.of("scriptnumber", "S1", "scriptcode", "one()")), result.get("scripts"));
        // A blank page id gives success false.
        assertEquals(Boolean.FALSE, portalService.initScriptDebug(" ").get("success"));
    }
}
