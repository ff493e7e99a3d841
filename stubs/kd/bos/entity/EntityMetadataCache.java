/*
 * Stand-in for the host platform's metadata: an entity's type is read from metadata/<name>.properties
 * on the classpath (property=basedata:<entity> or mulbasedata:<entity>); without that file the type
 * declares no properties.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        MainEntityType type = new MainEntityType(name);
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".properties")) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                for (String property : properties.stringPropertyNames()) {
                    String[] kind = properties.getProperty(property).split(":");
                    type.registerProperty("mulbasedata".equals(kind[0])
                            ? new MulBasedataProp(property, kind[1]) : new BasedataProp(property, kind[1]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return type;
    }
}
