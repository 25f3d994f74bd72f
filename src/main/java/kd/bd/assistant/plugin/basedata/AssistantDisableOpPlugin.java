/*
 * Registers a validator for disabling assistant data. It blocks a record while any of its children
 * outside the batch is still enabled, and fails every ancestor in the batch above a blocked
 * record. Leaves only walk upward to pass on failures already stored in the inherited
 * failedDetails map, while non-leaf records check their children first. Messages are collected by
 * data id and attached to the data entities once every walk is done.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.List;
import java.util.Map;

import kd.bd.assistant.validator.AssistantValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class AssistantDisableOpPlugin extends AbstractOperationServicePlugIn {

    private static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
    private static final String PROP_ENABLE = "enable";
    private static final String PROP_MODIFY_TIME = "modifytime";
    private static final String PROP_MODIFIER = "modifier";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the parent reference and the leaf flag that the validator reads.
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("isleaf");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AssistantDisableValidator());
    }

    private static class AssistantDisableValidator extends AssistantValidator {
        private static final String SYSTEM = "bos-bd-opplugin";
        private static final String PROP_PARENT_ID = "parent.id";
        private static final String PROP_IS_LEAF = "isleaf";

        @Override
        public void validate() {
            // Inherited dataMap, parentChildrenMap and failedDetails are keyed by data id.
            super.validate();

            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            if (dataEntities == null || dataEntities.length == 0) {
                return;
            }

            for (Map.Entry<Long, ExtendedDataEntity> entry : dataMap.entrySet()) {
                Long dataId = entry.getKey();
                DynamicObject obj = entry.getValue().getDataEntity();
                if (obj.getBoolean(PROP_IS_LEAF)) {
                    // A leaf has no children to check, so a walk from it adds no new failure; it
                    // only carries up a failure already stored for the leaf or an ancestor.
                    recursionParents(dataId, false);
                    continue;
                }

                // Example: P in the batch with child C1 in the batch and child C2 outside it: an
                // enabled C2 fails P and its batch ancestors, while a disabled C2 leaves P
                // unblocked.
                List<DynamicObject> children = parentChildrenMap.get(dataId);
                for (DynamicObject child : children) {
                    long childId = child.getLong("id");
                    boolean childEnable = child.getBoolean(PROP_ENABLE);
                    // an enabled child outside the batch blocks disabling the parent
                    if (!dataMap.containsKey(childId) && childEnable) {
                        // Runs once per blocking child; a repeat stores the same message again for
                        // the same id.
                        recursionParents(dataId, true);
                    }
                }
            }
            for (Map.Entry<Long, String> failedDetail : failedDetails.entrySet()) {
                Long failedDataId = failedDetail.getKey();
                this.addErrorMessage(dataMap.get(failedDataId), failedDetail.getValue());
            }
        }

        // walks up the parent chain within the batch, marking parents of failed data as failed
        private void recursionParents(Long dataId, boolean childFail) {

            ExtendedDataEntity dataEntity = dataMap.get(dataId);
            DynamicObject obj = dataEntity.getDataEntity();
            long parentId = obj.getLong(PROP_PARENT_ID);

            // A failing child fails this record with the AssistantDisableValidator_0 message and
            // passes the failure up.
            if (childFail) {
                String msg = ResManager.loadKDString("\u5b58\u5728\u4e0b\u7ea7\u8d44\u6599\u4e0d\u80fd\u7981\u7528\u3002", "AssistantDisableValidator_0", SYSTEM);
                failedDetails.put(dataId, msg);
            } else if (!dataMap.containsKey(dataId)) {
                childFail = true;
            } else if (failedDetails.containsKey(dataId)) {
                childFail = true;
            }

            // Recursion ends at the first parent outside the batch.
            if (dataMap.containsKey(parentId)) {
                recursionParents(parentId, childFail);
            }
        }

        @Override
        protected String getPermId() {
            // Fixed permission id handed back to the base validator.
            return "47160c2b000000ac";
        }
    }

}
