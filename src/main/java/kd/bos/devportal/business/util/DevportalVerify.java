/*
 * Reads the dev portal's parameters for the current tenant and answers what the governance mode
 * allows: in apart mode (分权管控) each user manages only the apps and clouds it created.
 */
package kd.bos.devportal.business.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.api.IDevService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;

public class DevportalVerify {
    private static final String APART = "apart";

    /**
     * The parameter of the current tenant, or null when it is unset.
     */
    public static Object getParameter(String key) {
        return SystemPropertyUtils.getStringExt(RequestContext.get().getTenantId(), key, null);
    }

    /**
     * True when dev_governance_mode is apart; unset means no governance, any other value central
     * governance.
     */
    public static boolean isApart() {
        return APART.equals(getParameter("dev_governance_mode"));
    }

    /**
     * The ids of the apps the user created.
     */
    public static Set<String> getAppByUser(long userId) {
        return ServiceFactory.getService(IDevService.class).getUserApps(userId);
    }

    /**
     * The ids of the clouds the user created.
     */
    public static Set<String> getCloudByUser(long userId) {
        QFilter[] filters = new QFilter[]{new QFilter("creater", "=", userId)};
        Map<Object, DynamicObject> clouds = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", "id", filters);
        Set<String> cloudIds = new HashSet<>(8);
        for (Object cloudId : clouds.keySet()) {
            cloudIds.add(String.valueOf(cloudId));
        }
        return cloudIds;
    }
}
