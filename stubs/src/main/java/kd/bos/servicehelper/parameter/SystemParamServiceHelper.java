/*
 * Stand-in for the host platform's SDK: bill parameters, stored as rows of bos_billparameter.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /**
     * The stored value, a Boolean for a flag ("true" or "false"); null when none is stored.
     */
    public static Object getBillParameter(String entity, String name) {
        DynamicObject parameter = QueryServiceHelper.queryOne("bos_billparameter", "value",
                new QFilter[]{new QFilter("formid", "=", entity), new QFilter("name", "=", name)});
        String value = parameter == null ? null : parameter.getString("value");
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }
}
