// Stand-in for the host platform: the type of a record, a form's bill or an entry row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    /** Control keys of the form (button, progressbar, chart) and their kind. */
    public final Map<String, String> controls = new LinkedHashMap<>();
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();

    public DynamicObjectType(String name) {
        this.name = name;
        add("id", "plain", null);
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty add(String name, String kind, String arg) {
        DynamicProperty property = new DynamicProperty(name, kind, arg);
        properties.put(name, property);
        return property;
    }
}
