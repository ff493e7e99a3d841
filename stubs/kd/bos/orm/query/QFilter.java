/*
 * Stand-in for the host platform's query filter: "=" or "in" on a property, joined by and. A
 * property that refers to a row compares by the id it refers to (<property>_id, else the row's id).
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public boolean matches(DynamicObject row) {
        Object rowValue = row.get(property + "_id");
        if (rowValue == null) {
            rowValue = row.get(property);
        }
        if (rowValue instanceof DynamicObject) {
            rowValue = ((DynamicObject) rowValue).getPkValue();
        }
        boolean matches;
        if ("=".equals(compare)) {
            matches = same(rowValue, value);
        } else if ("in".equals(compare)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            matches = false;
            for (Object item : values) {
                matches = matches || same(rowValue, item);
            }
        } else {
            throw new UnsupportedOperationException(compare);
        }
        for (QFilter filter : ands) {
            matches = matches && filter.matches(row);
        }
        return matches;
    }

    /** Like SQL, null matches nothing; ids compare by text, so 5 and 5L are the same key. */
    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }
}
