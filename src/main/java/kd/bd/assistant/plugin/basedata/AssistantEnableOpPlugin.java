/*
 * Registers a validator for enabling assistant data. It checks each disabled record in the batch
 * against the organisation running the operation, against failures already stored in
 * failedDetails, and against a disabled parent outside the batch. Records that already have
 * errors, and records already enabled, are skipped. Every record that fails then fails its
 * descendants in the batch, walking down through parentChildrenMap, and each descendant's message
 * names its direct parent's number.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.assistant.validator.AssistantValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class AssistantEnableOpPlugin extends AbstractOperationServicePlugIn {
    private static final String SYSTEM = "bos-bd-opplugin";
    private static final String PROP_CREATEORG = "createorg";
    private static final String PROP_PARENT = "parent";
    private static final String PROP_ID = "id";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_ENABLE = "enable";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the parent reference, whose id, number and enable flag are read, and the create
        // org that is compared with the operating org.
        e.getFieldKeys().add(PROP_PARENT);
        e.getFieldKeys().add(PROP_CREATEORG);
        e.getFieldKeys().add(PROP_ENABLE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AssistantEnableValidator());
    }


    private static class AssistantEnableValidator extends AssistantValidator {

        @Override
        public void validate() {
            super.validate();

            if (dataEntities == null || dataEntities.length == 0) {
                return;
            }

            this.enableValidate();
        }

        /**
         * Checks the create org and the parent's enable state of each disabled data,
         * then fails the children in the batch of every failed data.
         */
        private void enableValidate() {

            Set<Long> failedDataIds = new HashSet<>(16);
            // Indexes of entities that already carry errors in this validation; these are skipped
            // so they get no further message and fail no children.
            HashSet<Integer> errorDataIndexs = this.getValidateContext().getValidateResults().getErrorDataIndexs();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                if (errorDataIndexs.contains(dataEntity.getDataEntityIndex())) {
                    continue;
                }
                DynamicObject dataObj = dataEntity.getDataEntity();


                // Enabled records are skipped, so only disabled data are checked and can fail
                // their children.
                if (dataObj.getBoolean(PROP_ENABLE)) {
                    continue;
                }

                Long dataId = (Long) dataObj.getPkValue();

                // The org check runs only for form operations with a nonzero useOrgId and a
                // nonempty useOrgName. It fails when the record has no create org or a different
                // one, and the message carries useOrgName.
                if (isFormOperate && useOrgId != 0) {
                    DynamicObject createOrg = dataObj.getDynamicObject(PROP_CREATEORG);
                    String msg = ResManager.loadKDString("\u7ec4\u7ec7\u201c%s\u201d\u4e0d\u662f\u8f85\u52a9\u8d44\u6599\u7684\u521b\u5efa\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u542f\u7528\u3002",
                            "AssistantEnableOpPlugin_0", SYSTEM);
                    if (StringUtils.isNotEmpty(useOrgName) && (createOrg == null || useOrgId != createOrg.getLong(PROP_ID))) {
                        addErrorMessage(dataEntity, String.format(msg, useOrgName));
                        failedDataIds.add(dataId);
                    }
                }

                // A failure stored by the base validator becomes an error here and also fails the
                // children.
                if (failedDetails.containsKey(dataId)) {
                    addErrorMessage(dataEntity, failedDetails.get(dataId));
                    failedDataIds.add(dataId);
                }

                DynamicObject parent = dataObj.getDynamicObject(PROP_PARENT);
                if (parent != null) {

                    // Records in getFalseDataEntities() do not get the parent message, and one
                    // record can collect several messages from the checks above.
                    long parentId = parent.getLong(PROP_ID);
                    List<ExtendedDataEntity> falseDataEntities = this.getFalseDataEntities();
                    // a disabled parent outside the batch blocks enabling
                    if (!dataMap.containsKey(parentId) && !parent.getBoolean(PROP_ENABLE) && !falseDataEntities.contains(dataEntity)) {
                        String msg = ResManager.loadKDString("\u4e0a\u7ea7\u8d44\u6599\u201d%s\u201c\u672a\u542f\u7528\uff0c\u8bf7\u5148\u542f\u7528\u3002",
                                "AssistantEnableOpPlugin_1", SYSTEM);
                        String parentNumber = parent.getString(PROP_NUMBER);
                        addErrorMessage(dataEntity, String.format(msg, parentNumber));
                        failedDataIds.add(dataId);
                    }
                }
            }

            // Example: disabled A whose parent outside the batch is disabled, with child B and
            // grandchild C in the batch: A fails, then B gets a message naming A's number and C
            // gets one naming B's number.
            for (Long failedDataId : failedDataIds) {
                if (parentChildrenMap.containsKey(failedDataId)) {
                    recursionChildren(failedDataId);
                }
            }
        }

        /**
         * Adds the parent-not-enabled message to each child of parentId that is in the batch and
         * not in getFalseDataEntities(), then descends into that child's own children; parentId
         * must be a key of both parentChildrenMap and dataMap.
         */
        private void recursionChildren(Long parentId) {
            List<DynamicObject> children = parentChildrenMap.get(parentId);
            ExtendedDataEntity parentEntity = dataMap.get(parentId);
            for (DynamicObject child : children) {
                Long childId = child.getLong(PROP_ID);

                if (!dataMap.containsKey(childId)) {
                    continue;
                }
                ExtendedDataEntity childEntity = dataMap.get(childId);
                // A child skipped here is not descended into, so its own children get no message
                // from this walk.
                if (getFalseDataEntities().contains(childEntity)) {
                    continue;
                }

                String parentNumber = parentEntity.getDataEntity().getString(PROP_NUMBER);
                String msg = ResManager.loadKDString("\u4e0a\u7ea7\u8d44\u6599\u201d%s\u201c\u672a\u542f\u7528\uff0c\u8bf7\u5148\u542f\u7528\u3002",
                        "AssistantEnableOpPlugin_1", SYSTEM);
                addErrorMessage(dataMap.get(childId), String.format(msg, parentNumber));
                boolean hasChildOfChild = parentChildrenMap.containsKey(childId) && dataMap.containsKey(childId);
                if (hasChildOfChild) {
                    recursionChildren(childId);
                }

            }
        }

        @Override
        protected String getPermId() {
            // Fixed permission id handed back to the base validator.
            return "4730fc5d000000ac";
        }
    }
}
