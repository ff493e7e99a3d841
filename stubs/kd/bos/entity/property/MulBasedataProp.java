/*
 * Stand-in for the host platform's property that refers to many rows of another entity: each item
 * holds the row under "fbasedataid" and its key under "fbasedataid_id".
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;

public class MulBasedataProp extends BasedataProp {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
        itemType = new DynamicObjectType(name);
    }

    public DynamicObjectType getComplexType() {
        return getDynamicComplexPropertyType();
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public List<Object> getRefBasedataPkValues(DynamicObjectCollection collection) {
        List<Object> ids = new ArrayList<>(collection.size());
        for (DynamicObject item : collection) {
            Object id = item.get("fbasedataid_id");
            ids.add(id != null ? id : item.getDynamicObject("fbasedataid").getPkValue());
        }
        return ids;
    }
}
