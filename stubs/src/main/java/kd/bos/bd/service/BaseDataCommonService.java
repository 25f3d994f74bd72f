/*
 * Stand-in for the host platform's SDK: common base-data services.
 */
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class BaseDataCommonService {

    /**
     * The entity's long-number delimiter from its metadata.
     */
    public static String getLongNumberDLM(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getLongNumberDLM();
    }

    /**
     * A reference's pk or a Long value; 0 when empty.
     */
    public static Long getLongPropertyFromDynamicObject(DynamicObject obj, String prop) {
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Long ? (Long) value : 0L;
    }
}
