/*
 * Registers a validator for deleting assistant data. The validator blocks a record when another
 * entity references it, or when it has children left out of the batch, and then fails every
 * ancestor in the batch above a blocked record. The plugin first asks for the parent, create org
 * and leaf flag fields, and then adds the validator. The validator runs one reference check for
 * the whole batch and walks up the parent chain from each leaf and each blocked non-leaf, storing
 * messages by id in the inherited failedDetails map. Only after all walks end does it turn each
 * stored message into an error.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.validator.AssistantValidator;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class AssistantDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields the validator reads: isleaf picks where a walk starts, and parent.id
        // links each record to its parent.
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("isleaf");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AssistantDeleteValidator());
    }

    private static class AssistantDeleteValidator extends AssistantValidator {

        private static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";

        private static final String SYSTEM = "bos-bd-opplugin";
        private static final String PROP_CREATEORG_ID = "createorg.id";
        private static final String PROP_PARENT_ID = "parent.id";
        private static final String PROP_IS_LEAF = "isleaf";

        /**
         * Reference results keyed by data id; the empty map is replaced in validate before
         * recursionParents reads it.
         */
        private Map<Object, BaseDataCheckRefrenceResult> refrenceResult = new HashMap<>(16);

        @Override
        public void validate() {
            // Base validation runs first; dataMap, parentChildrenMap and failedDetails used below
            // are inherited from AssistantValidator and keyed by data id.
            super.validate();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            if (dataEntities == null || dataEntities.length == 0) {
                return;
            }
            // One reference check covers the whole batch before any walk, so recursionParents only
            // looks results up. References from this same entity are left out.
            refrenceResult = BaseDataRefrenceHelper.checkRefrenced(ASSISTANT_DATA_ENTITYID, dataMap.keySet()
                            .toArray(new Long[0]), Collections.singletonList(ASSISTANT_DATA_ENTITYID), null, OperateOption.create());

            for (Map.Entry<Long, ExtendedDataEntity> entry : dataMap.entrySet()) {
                Long dataId = entry.getKey();
                DynamicObject obj = entry.getValue().getDataEntity();
                // A leaf starts a clean walk: it and each ancestor in the batch are checked for
                // references until one fails, and every ancestor above that one then fails too.
                if (obj.getBoolean(PROP_IS_LEAF)) {
                    recursionParents(dataId, false);
                } else {
                    // Only non-leaf records reach here; a parent whose children are all in the
                    // batch is not walked from here, but is still checked when its leaves walk up
                    // through it.
                    List<DynamicObject> children = parentChildrenMap.get(dataId);
                    Set<Long> childIds = children.stream().map(v -> (v.getLong("id"))).collect(Collectors.toSet());
                    // a child that is not deleted together with its parent blocks the parent
                    if (!dataMap.keySet().containsAll(childIds)) {
                        recursionParents(dataId, true);
                    }
                }
            }
            // Messages are attached only after every walk ends, so a record visited from several
            // leaves gets one error carrying its last stored message.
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

            // Example: leaf B in the batch under parent A, with B referenced by another entity: B
            // is stored with the reference message, then A is visited with childFail true and
            // stored with the AssistantDeleteValidator_0 message, so both fail.
            if (childFail) {
                String msg = ResManager.loadKDString("\u5b58\u5728\u4e0b\u7ea7\u8d44\u6599\u4e0d\u80fd\u5220\u9664\u3002", "AssistantDeleteValidator_0", SYSTEM);
                failedDetails.put(dataId, msg);
            } else if (!dataMap.containsKey(dataId)) {
                childFail = true;
            } else if (failedDetails.containsKey(dataId)) {
                childFail = true;
            } else if (refrenceResult.containsKey(dataId) && refrenceResult.get(dataId).isRefence()) {
                BaseDataRefenceKey refenceKey = refrenceResult.get(dataId).getRefenceKey();
                String refEntityKey = refenceKey.getRefEntityKey();
                // The referencing entity's display name in the current locale fills the %s of the
                // message.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(refEntityKey);
                String entityName = dataEntityType.getDisplayName().getLocaleValue();

                String msg = ResManager.loadKDString("\u5df2\u88ab\u201d%s\u201c\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "AssistantDeleteValidator_2", SYSTEM);
                failedDetails.put(dataId, String.format(msg, entityName));
                childFail = true;
            }

            // The walk stops at the first parent outside the batch, since only batch records can
            // take an error here.
            if (dataMap.containsKey(parentId)) {
                recursionParents(parentId, childFail);
            }

        }

        @Override
        protected String getPermId() {
            // Fixed permission id handed back to the base validator.
            return "4715e1f1000000ac";
        }
    }

}
