/*
 * Stand-in for the host platform's SDK: a field of an entity, as its metadata gives it.
 */
package kd.bos.entity.property;

import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, IFieldHandle {

    private static final Set<String> SCALAR_TYPES = Set.of("long", "int", "string", "boolean");

    private final String name;
    private final String alias;
    private final String type;
    private final LocaleString displayName;

    /**
     * @param type long, int, string, boolean, or the number of the entity a reference field points at
     */
    public FieldProp(String name, String alias, String type, String displayName) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.displayName = new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    /**
     * The entity a reference field points at, null for other fields.
     */
    public String getRefEntity() {
        return SCALAR_TYPES.contains(type) ? null : type;
    }
}
