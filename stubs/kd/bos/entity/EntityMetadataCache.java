// Stand-in for the host platform: reads each form's and entity's type from
// metadata/<id>.properties on the class path (see DESIGN: the plainest working schema).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String id) {
        return TYPES.computeIfAbsent(id, EntityMetadataCache::read);
    }

    private static DynamicObjectType read(String id) {
        Properties lines = new Properties();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + id + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + id);
            }
            lines.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        DynamicObjectType type = new DynamicObjectType(id);
        for (String key : lines.stringPropertyNames()) {
            String[] value = lines.getProperty(key).trim().split("\\s+", 2);
            String arg = value.length > 1 ? value[1] : null;
            if ("plugins".equals(key) || "listplugins".equals(key)) {
                ("plugins".equals(key) ? type.plugins : type.listPlugins).addAll(Arrays.asList(lines.getProperty(key).split("\\s*,\\s*")));
            } else if (Arrays.asList("button", "progressbar", "chart").contains(value[0])) {
                type.controls.put(key, value[0]);
            } else if (key.contains(".")) {
                String[] names = key.split("\\.", 2);
                DynamicProperty entry = type.getProperties().get(names[0]);
                if (entry == null) {
                    entry = type.add(names[0], "entry", null);
                    entry.rowType = new DynamicObjectType(names[0]);
                }
                add(entry.rowType, names[1], value[0], arg);
            } else {
                add(type, key, value[0], arg);
            }
        }
        return type;
    }

    private static void add(DynamicObjectType type, String name, String kind, String arg) {
        DynamicProperty property = type.add(name, kind, arg);
        if ("mulbasedata".equals(kind)) {
            // a collection of rows whose fbasedataid is the record
            property.rowType = new DynamicObjectType(name);
            property.rowType.add("fbasedataid", "basedata", arg);
        }
    }
}
