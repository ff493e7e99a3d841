/* Stand-in for the host platform's collection behind a multi-basedata property of a row. */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        super(itemType);
    }
}
