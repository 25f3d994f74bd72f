/*
 * Stand-in for the host platform's SDK: finds the stored rows of other entities that reference
 * base data.
 */
package kd.bos.servicehelper.basedata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BaseDataRefrenceHelper {

    /**
     * Each pk of entity that a stored row of another entity references, to the first such
     * reference. References from the entities in excludedEntities are left out; unused is not read.
     */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] pks,
            Collection<String> excludedEntities, Object unused, OperateOption option) {
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (MainEntityType type : EntityMetadataCache.getAll()) {
            if (excludedEntities.contains(type.getName())) {
                continue;
            }
            for (IDataEntityProperty property : type.getAllFields().values()) {
                FieldProp field = (FieldProp) property;
                if (!entity.equals(field.getRefEntity())) {
                    continue;
                }
                QFilter[] filters = {new QFilter(field.getName(), "in", pks)};
                try (DataSet ds = ORM.create().queryDataSet(BaseDataRefrenceHelper.class.getName(), type.getName(), field.getName(), filters)) {
                    for (Row row : ds) {
                        result.putIfAbsent(row.get(field.getName()),
                                new BaseDataCheckRefrenceResult(new BaseDataRefenceKey(type.getName(), field.getAlias())));
                    }
                }
            }
        }
        return result;
    }
}
