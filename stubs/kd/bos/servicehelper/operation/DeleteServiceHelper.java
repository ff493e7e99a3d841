/* Stand-in for the host platform's delete: removes the matching rows from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : BusinessDataServiceHelper.find(entity, filters)) {
            BusinessDataServiceHelper.rows(entity).remove(String.valueOf(row.getPkValue()));
            count++;
        }
        return count;
    }
}
