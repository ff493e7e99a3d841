/* Stand-in for the host platform's collection of rows of one item type. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObject addNew() {
        DynamicObject item = new DynamicObject(itemType);
        add(item);
        return item;
    }
}
