/*
 * Stand-in for the host platform's data row: values by property name, its key under "id". A
 * declared multi-basedata property reads as a collection, created empty on first use.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        BasedataProp property = type.getProperty(name);
        if (property instanceof MulBasedataProp && !values.containsKey(name)) {
            values.put(name, new MulBasedataDynamicObjectCollection(
                    ((MulBasedataProp) property).getDynamicCollectionItemPropertyType(), this));
        }
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(getString(name));
    }

    public Object getPkValue() {
        return get("id");
    }

    public DynamicObjectCollection getDynamicObjectCollection(MulBasedataProp property) {
        return (DynamicObjectCollection) get(property.getName());
    }
}
