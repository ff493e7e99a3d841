/*
 * Checks the current user's dev portal rights: the platform's admin right, and whether an app or
 * a cloud is among those the user may manage. Without a governance mode every check passes.
 */
package kd.bos.devportal.business;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionVerify {
    private static Log log = LogFactory.getLog(PermissionVerify.class);

    private Set<String> apps;
    private String item;
    private String bizAppId;
    private Set<String> clouds;
    private String cloudId;

    public PermissionVerify() {
    }

    public PermissionVerify(Set<String> apps, String item, String bizAppId) {
        this(apps, item, bizAppId, null, null);
    }

    public PermissionVerify(Set<String> apps, String item, String bizAppId, Set<String> clouds, String cloudId) {
        this.apps = apps;
        this.item = item;
        this.bizAppId = bizAppId;
        this.clouds = clouds;
        this.cloudId = cloudId;
    }

    /**
     * Whether the current user holds the platform's admin right.
     */
    public boolean hasPermission() {
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }

    public boolean verify() {
        return verify(apps, bizAppId);
    }

    public boolean veryfyCloud() {
        return verify(clouds, cloudId);
    }

    private boolean verify(Set<String> permissions, String id) {
        if (DevportalVerify.getParameter("dev_governance_mode") == null) {
            return true;
        }
        boolean hasPermission = permissions != null && permissions.contains(id);
        log.debug("method: verify() item: {} id: {} hasPermission: {}", item, id, hasPermission);
        return hasPermission;
    }
}
