/* Stand-in for the host platform's permission service: a user is an admin when its bos_user row says isadmin. */
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", new QFilter[]{new QFilter("id", "=", userId)});
        return user != null && Boolean.TRUE.equals(user.get("isadmin"));
    }
}
