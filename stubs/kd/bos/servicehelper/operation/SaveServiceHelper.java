/* Stand-in for the host platform's save: stores rows in the in-memory store, giving a new id to a row that has none. */
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    private static final AtomicLong NEXT_ID = new AtomicLong(100000);

    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.getPkValue() == null) {
                row.set("id", NEXT_ID.incrementAndGet());
            }
            BusinessDataServiceHelper.rows(row.getDataEntityType().getName()).put(String.valueOf(row.getPkValue()), row);
        }
        return rows;
    }
}
