package kd.bd.assistant.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Common part of the assistant data delete, disable and enable validators. validate() maps the
 * batch by pk, reads the stored children of the batch, checks the current user's permission item
 * in each data's create org, and reads the org that the operating form works in. The subclasses
 * report failedDetails; this class adds no message of its own.
 */
public abstract class AssistantValidator extends AbstractValidator {

    private static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
    private static final String SYSTEM = "bos-bd-opplugin";

    /**
     * Every data of the batch by pk.
     */
    protected Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(16);

    /**
     * For each data of the batch that has stored children, those children with id, number and
     * enable.
     */
    protected Map<Long, List<DynamicObject>> parentChildrenMap = new HashMap<>(16);

    /**
     * A message for each data whose create org the user lacks the permission item in.
     */
    protected Map<Long, String> failedDetails = new HashMap<>(16);

    /**
     * Whether the operation came from a form, the org that form works in (its option variable
     * useorgid), and that org's name.
     */
    protected boolean isFormOperate;
    protected long useOrgId;
    protected String useOrgName;

    /**
     * The permission item that the operation needs.
     */
    protected abstract String getPermId();

    @Override
    public void validate() {
        String msg = ResManager.loadKDString("没有组织“%s”的辅助资料操作权限。",
                "AssistantValidator_0", SYSTEM);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            Long dataId = (Long) data.getPkValue();
            dataMap.put(dataId, dataEntity);
            if (!PermissionServiceHelper.hasPermission(data.getLong("createorg.id"), ASSISTANT_DATA_ENTITYID, getPermId())) {
                failedDetails.put(dataId, String.format(msg, data.getString("createorg.name")));
            }
        }

        // One query reads the stored children of the whole batch.
        QFilter filter = new QFilter("parent", "in", dataMap.keySet());
        for (DynamicObject child : QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID, "id, number, enable, parent", new QFilter[]{filter})) {
            parentChildrenMap.computeIfAbsent(child.getLong("parent"), k -> new ArrayList<>(10)).add(child);
        }

        String useOrg = this.getOption().getVariableValue("useorgid");
        isFormOperate = useOrg != null;
        if (isFormOperate) {
            useOrgId = Long.parseLong(useOrg);
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", useOrgId)});
            useOrgName = org == null ? null : org.getString("name");
        }
    }
}
