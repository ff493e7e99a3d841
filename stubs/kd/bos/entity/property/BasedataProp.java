/* Stand-in for the host platform's property that refers to one row of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp {
    private final String name;
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        this.name = name;
        this.baseEntityId = baseEntityId;
    }

    public String getName() {
        return name;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
