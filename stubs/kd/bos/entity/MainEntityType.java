/* Stand-in for the host platform's main entity type. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}
