/*
 * Stand-in for the host platform: plays the host for one request. It sets the request context,
 * saves a few rows, reaches the three services through ServiceFactory and prints what they return.
 * Switches come from -D settings, such as -Ddev_governance_mode=unified or -Dbos.cdp.enable=true.
 */
package kd.bos.host;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.api.DevPortalService;
import kd.bos.devportal.api.DevPortalServiceResult;
import kd.bos.devportal.api.IDevService;
import kd.bos.devportal.enums.AssignPermMode;
import kd.bos.devportal.enums.AuthorizeType;
import kd.bos.portal.service.IPortalAppMenuFacade;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostExample {
    public static void main(String[] args) {
        RequestContext context = RequestContext.get();
        context.setTenantId("demo");
        context.setCurrUserId(1L);
        context.setUserName("admin");
        save("bos_user", 1L, "isadmin", true);
        save("bos_user", 2L, "isadmin", false);
        save("bos_devportal_bizapp", "demo_app", "creater_id", 1L);
        save("bos_devportal_bizcloud", "demo_cloud", "creater_id", 1L);

        DevPortalService portalService = ServiceFactory.getService(DevPortalService.class);
        IDevService devService = ServiceFactory.getService(IDevService.class);
        DevPortalServiceResult<?> result = portalService.authorizeDevPortalPermission(Collections.singletonList(2L),
                AuthorizeType.authorizeAppAndCloud, AssignPermMode.APPEND, Arrays.asList("demo_app"), Arrays.asList("demo_cloud"));
        System.out.println("grant to user 2: " + result.getCode() + " " + result.getMessage());
        System.out.println("apps of user 2: " + devService.getPermissionAppByUser(2L));
        System.out.println("clouds of user 2: " + devService.getPermissionCloudByUser(2L));
        System.out.println("apps of user 1: " + devService.getPermissionAppByUser(1L));
        System.out.println("user 1 may manage demo_app: " + devService.verifyPermission("demo", "demo_app"));
        System.out.println("hidden app ids: " + ServiceFactory.getService(IPortalAppMenuFacade.class).getHideAppIds(1L));
    }

    private static void save(String entity, Object id, String name, Object value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        row.set(name, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
