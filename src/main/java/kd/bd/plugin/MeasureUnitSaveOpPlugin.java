/*
 * Blocks a save that lowers a measure unit's decimal precision while other data still references
 * that unit. The operation plugin asks for the precision field to be loaded and registers a
 * validator. The validator compares each saved unit's new precision with the stored one. It
 * collects only the units whose precision went down and runs one reference check for all of them.
 * Each referenced unit gets an error message naming the referencing entity and field.
 */
package kd.bd.plugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 单位保存校验
 */
public class MeasureUnitSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without this key the precision value might not be loaded on the entities being saved, so
        // the validator's getInt would not see the user's new value.
        e.getFieldKeys().add("precision");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MeasureUnitSaveValidator());
    }

    /**
     * 单位保存校验
     */
    private static class MeasureUnitSaveValidator extends AbstractValidator {

        /**
         * Units are both the entity whose stored precision is read and the entity whose references
         * are checked.
         */
        private static final String ENTITY_MEASURE_UNIT = "bd_measureunits";
        private static final String PROP_PRECISION = "precision";
        private static final String PROP_ID = "id";


        @Override
        public void validate() {
            // If there is nothing to save, the method skips the database query altogether.
            if (dataEntities == null || dataEntities.length == 0) {
                return;
            }
            // Primary keys are cast to Long, so this validator assumes Long-keyed entities. The
            // set removes duplicate ids before they go into the in-filter.
            Set<Long> dataIds = Arrays.stream(dataEntities).map(v -> (Long) v.getBillPkId()).collect(Collectors.toSet());
            QFilter filter = new QFilter(PROP_ID, "in", dataIds);
            DynamicObjectCollection oldDataObjs = QueryServiceHelper.query(ENTITY_MEASURE_UNIT, PROP_ID + "," + PROP_PRECISION, new QFilter[]{filter});
            // If no saved row is found, every unit is new and no precision can have been lowered.
            if (CollectionUtils.isEmpty(oldDataObjs)) {
                return;
            }
            // This maps each stored id to its stored precision. Collectors.toMap throws if the
            // query returns the same id twice.
            Map<Long, Integer> precisionMap = oldDataObjs.stream().collect(Collectors.toMap(v -> v.getLong(PROP_ID), v -> v.getInt(PROP_PRECISION)));
            Map<Long, ExtendedDataEntity> needCheckRefDataMap = new HashMap<>(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long dataId = (Long) dataEntity.getBillPkId();
                boolean fromDatabase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
                // Records not loaded from the database, and ids with no stored row, have no old
                // precision to compare, so they are skipped.
                if (fromDatabase && precisionMap.containsKey(dataId)) {
                    int newPrecision = dataEntity.getDataEntity().getInt(PROP_PRECISION);
                    Integer oldPrecision = precisionMap.get(dataId);
                    // Only a decrease counts. For example, stored 4 and new 2 is flagged, while
                    // new 4 or 6 passes.
                    if (newPrecision < oldPrecision) {
                        needCheckRefDataMap.put(dataId, dataEntity);
                    }
                }
            }
            if (!needCheckRefDataMap.isEmpty()) {
                checkRefrence(needCheckRefDataMap);
            }
        }

        /**
         * 引用校验
         *
         * @param dataEntityMap 精度被改小的数据，按主键分组
         */
        private void checkRefrence(Map<Long, ExtendedDataEntity> dataEntityMap) {
            // One batch call checks every flagged id at once, and the results come back keyed by
            // data id.
            Map<Object, BaseDataCheckRefrenceResult> refrenceResultMap = BaseDataRefrenceHelper.checkRefrenced(ENTITY_MEASURE_UNIT, dataEntityMap.keySet().toArray(new Long[]{}),
                    Collections.singletonList(ENTITY_MEASURE_UNIT), null, OperateOption.create());
            if (null == refrenceResultMap || refrenceResultMap.isEmpty()) {
                return;
            }
            // The localized template takes the referencing entity's display name as %1$s and the
            // field name as %2$s.
            String msg = ResManager.loadKDString("存在引用：“%1$s”的字段“%2$s”引用了此资料数据，单位精度值不能被改小，保存失败。", "MeasureUnitSaveOpPlugin_0", "bos-bd-opplugin");
            for (Map.Entry<Object, BaseDataCheckRefrenceResult> entrySet : refrenceResultMap.entrySet()) {
                BaseDataCheckRefrenceResult result = entrySet.getValue();
                if (!result.isRefence()) {
                    continue;
                }
                Object dataId = entrySet.getKey();
                // Result keys are matched against the Long keys of the flagged map, so results for
                // other ids produce no message.
                if (!dataEntityMap.containsKey(dataId)) {
                    continue;
                }
                String refEntityId = result.getRefenceKey().getRefEntityKey();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(refEntityId);
                String entityName = dataEntityType.getDisplayName().getLocaleValue();
                // This starts with the raw referencing column name. The loop below swaps in a
                // friendlier label if it finds one.
                String fieldName = result.getRefenceKey().getRefCol();
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                for (IDataEntityProperty field : allFields.values()) {
                    String alias = field.getAlias();
                    // The first field handle whose alias matches the column, ignoring case, gives
                    // its localized display name. If none matches, the raw column name stays.
                    if (field instanceof IFieldHandle && StringUtils.equalsIgnoreCase(alias, fieldName)) {
                        fieldName = field.getDisplayName().getLocaleValue();
                        break;
                    }
                }
                // The error is attached to the flagged unit's own entity, so each referenced unit
                // reports its own failure.
                this.addMessage(dataEntityMap.get(dataId), String.format(msg, entityName, fieldName));
            }
        }
    }

}
