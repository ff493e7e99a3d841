/* Stand-in for the host platform's entity type: a name and the declared properties that refer to other entities. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType {
    private final String name;
    private final Map<String, BasedataProp> properties = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public BasedataProp getProperty(String name) {
        return properties.get(name);
    }

    public void registerProperty(BasedataProp property) {
        properties.put(property.getName(), property);
    }
}
