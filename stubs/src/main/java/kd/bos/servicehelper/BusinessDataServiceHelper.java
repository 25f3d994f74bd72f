/*
 * Stand-in for the host platform's SDK: loads stored data objects, with their reference fields
 * loaded as objects.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * Builds an object from the first row whose id column equals pk, loads each non-null reference
 * field by calling itself, and marks the object as read from the database.
 */
public class BusinessDataServiceHelper {

    /**
     * The stored object with this pk, or null.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        try (DataSet ds = DB.query("SELECT * FROM " + type.getTable() + " WHERE " + type.getField("id").getAlias() + " = ?", pk)) {
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(type);
                for (IDataEntityProperty property : type.getAllFields().values()) {
                    FieldProp field = (FieldProp) property;
                    Object value = row.get(field.getAlias());
                    obj.set(field.getName(), value != null && field.getRefEntity() != null
                            ? loadSingle(value, field.getRefEntity()) : value);
                }
                obj.getDataEntityState().setFromDatabase(true);
                return obj;
            }
        }
        return null;
    }
}
