/*
 * Stand-in for the host platform's SDK: an entity's metadata. Its pk field is "id".
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType {

    private final String name;
    private final String table;
    private final LocaleString displayName;
    private final String longNumberDLM;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private final Map<String, List<String>> operations = new HashMap<>();

    public MainEntityType(String name, String table, String displayName, String longNumberDLM) {
        this.name = name;
        this.table = table;
        this.displayName = new LocaleString(displayName);
        this.longNumberDLM = longNumberDLM;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /**
     * The long-number delimiter of a tree entity, null for other entities.
     */
    public String getLongNumberDLM() {
        return longNumberDLM;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    public FieldProp getField(String key) {
        return (FieldProp) fields.get(key);
    }

    /**
     * The plug-in class names registered for an operation, in order.
     */
    public Map<String, List<String>> getOperations() {
        return operations;
    }
}
