/*
 * Stand-in for the host platform's business data: an in-memory store of rows by entity name and
 * id. Null filters mean all rows; the fields argument is not used, every row is whole.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();

    /** The stored rows of an entity by String.valueOf(id), in the order they were first saved. */
    public static Map<String, DynamicObject> rows(String entity) {
        return STORE.computeIfAbsent(entity, name -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return loadFromCache(ids, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> rows = find(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject row = rows(entity).get(String.valueOf(id));
            if (row != null) {
                result.put(row.getPkValue(), row);
            }
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : find(entity, filters)) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /** The rows of the entity that every filter matches. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        synchronized (rows(entity)) {
            for (DynamicObject row : rows(entity).values()) {
                boolean matches = true;
                for (int i = 0; filters != null && i < filters.length; i++) {
                    matches = matches && filters[i].matches(row);
                }
                if (matches) {
                    result.add(row);
                }
            }
        }
        return result;
    }
}
