/*
 * Checks and releases form locks kept in bos_app_locking: a locked form may be changed only by
 * the user holding its lock.
 */
package kd.bos.devportal.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class LockVerify {
    private String userName;
    private boolean isLock;

    public LockVerify() {
    }

    public LockVerify(String userName, boolean isLock) {
        this.userName = userName;
        this.isLock = isLock;
    }

    /**
     * Deletes the form's locks, then drops the cached lock of the form and of all forms.
     */
    public void deleteLock(String formNumber) {
        DeleteServiceHelper.delete("bos_app_locking", new QFilter[]{new QFilter("formnumber", "=", formNumber)});
        DevportalCache.putLock(formNumber, null);
        DevportalCache.putLock(null);
    }

    /**
     * success is true when the form is not locked or is locked by the current user; otherwise
     * message names the item and the lock holder.
     */
    public Map<String, Object> verify(String item) {
        Map<String, Object> result = new HashMap<>(2);
        boolean success = !isLock || StringUtils.equals(userName, RequestContext.get().getUserName());
        result.put("success", success);
        if (!success) {
            result.put("message", String.format(ResManager.loadKDString("%1$s已被%2$s锁定，不能修改。",
                    "LockVerify_0", "bos-mservice-devportal"), item, userName));
        }
        return result;
    }
}
