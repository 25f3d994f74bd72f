/*
 * Stand-in for the host platform's SDK: queries that give flat data objects, keyed by the
 * requested field strings.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Runs an ORM query and copies each row into an object with no type, keyed by the trimmed select
 * strings; queryOne takes the first row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        try (DataSet ds = ORM.create().queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters)) {
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(null);
                for (String field : selectFields.split(",")) {
                    obj.set(field.trim(), row.get(field.trim()));
                }
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * The first row, or null.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = query(entityName, selectFields, filters);
        return result.isEmpty() ? null : result.get(0);
    }
}
