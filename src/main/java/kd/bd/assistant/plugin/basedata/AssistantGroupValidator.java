/*
 * Runs save-time checks on assistant data categories: the operation plugin asks for the fields the
 * checks read and registers one validator, whose validate method drives every step. Records not
 * already in error first go through preValidate, which checks an unchanged business cloud,
 * required fields, a creating org inside an enabled control view, and the group-control rules.
 * Next comes a duplicate number and name check among the saved records of each business cloud,
 * then a check against stored categories of the same cloud. Updated records that change strategy,
 * view or group control are then checked against existing assistant data detail rows. Every
 * failure goes through addErrorMessage, and a record that fails one step is left out of the later
 * steps.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p> 辅助资料分类保存校验插件</p>
 **/
public class AssistantGroupValidator extends AbstractOperationServicePlugIn {

    /**
     * Resource project passed to ResManager.loadKDString for every message text in this class.
     */
    private static final String BOS_BD_OPP = "bos-bd-opplugin";

    private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";

    /**
     * Dotted paths read the number and name of the referenced business cloud; the number is the
     * key that saved and stored records are grouped by.
     */
    private static final String PROP_CLOUD_NUMBER = "fbizcloudid.number";

    private static final String PROP_CLOUD_NAME = "fbizcloudid.name";

    private static final String PROP_GROUP_CONTROL = "isgroupcontrol";

    private static final String PROP_CTRL_VIEW = "ctrlview";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the properties the validator reads, including the dotted business cloud paths, to
        // the loaded field list so they are present on the data entities it checks.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("name");
        fieldKeys.add("number");
        fieldKeys.add("ctrlstrategy");
        fieldKeys.add("createorg");
        fieldKeys.add(PROP_CTRL_VIEW);
        fieldKeys.add(PROP_GROUP_CONTROL);
        fieldKeys.add(PROP_CLOUD_NUMBER);
        fieldKeys.add(PROP_CLOUD_NAME);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // A single validator performs all checks; every map it uses is built inside one validate
        // run.
        e.addValidator(new AssistantGroupBaseValidator());
    }

    /**
     * Runs its stages in a fixed order, each one working only on the records the stage before let
     * through.
     */
    private static class AssistantGroupBaseValidator extends AbstractValidator {

        @Override
        public void validate() {
            // Filled by preValidate with the records that passed the early checks, keyed by
            // business cloud number.
            Map<String, List<ExtendedDataEntity>> cloudTypeMap = new HashMap<>(16);

            // The returned filter is null only when no record was grouped, which leaves the map
            // empty and returns below before the filter is used.
            QFilter filter = preValidate(cloudTypeMap);
            if (cloudTypeMap.isEmpty()) {
                return;
            }
            LinkedHashSet<ExtendedDataEntity> entities = currentDataRepeatedValidate(cloudTypeMap);
            if (entities.isEmpty()) {
                return;
            }

            // One query fetches the stored categories of the remaining clouds whose number or name
            // matches a saved record.
            String selectProperties = "id,number,name,createorg,createorg.name,"
                    + "fbizcloudid.number,fbizcloudid.name,ctrlview,isgroupcontrol,ctrlstrategy";
            DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_ASSISTANT_GROUP, selectProperties,
                    new QFilter[]{filter});
            // Stored rows are grouped by cloud number so each saved record is compared only with
            // categories of its own cloud.
            Map<String, List<DynamicObject>> groupAssistantGroupMap = collection.stream()
                    .collect(Collectors.groupingBy(e -> e.getString(PROP_CLOUD_NUMBER)));
            Map<ExtendedDataEntity, DynamicObject> curr2OriginalDataMap = new HashMap<>(entities.size());
            Iterator<ExtendedDataEntity> iterator = entities.iterator();
            while (iterator.hasNext()) {
                ExtendedDataEntity entity = iterator.next();
                // The set is drained as it is walked; a record with no stored row sharing its
                // cloud and its number or name skips the stored-data checks.
                iterator.remove();
                DynamicObject saveData = entity.getDataEntity();
                List<DynamicObject> dbTypeList = groupAssistantGroupMap.get(saveData.getString(PROP_CLOUD_NUMBER));
                if (CollectionUtils.isEmpty(dbTypeList)) {
                    continue;
                }

                // 校验原始数据是否允许更新，需要更新的保存起来
                DynamicObject originalData = localValidate(entity, saveData, dbTypeList);
                if (null != originalData) {
                    // Only records that passed the stored duplicate check and change strategy,
                    // view or group control are kept for the detail-row checks.
                    curr2OriginalDataMap.put(entity, originalData);
                }
            }
            if (!curr2OriginalDataMap.isEmpty()) {
                hasAssistantValidate(curr2OriginalDataMap);
            }
        }

        /**
         * 当前保存数据中“编码”、“名称”相同校验
         *
         * @param cloudTypeMap 按照“业务云”分组的数据
         * @return 能通过相同校验的数据
         */
        private LinkedHashSet<ExtendedDataEntity> currentDataRepeatedValidate(
                Map<String, List<ExtendedDataEntity>> cloudTypeMap) {
            LinkedHashSet<ExtendedDataEntity> result = new LinkedHashSet<>(16);
            // Messages from both passes go into one builder per record, so a record duplicated in
            // both number and name gets one error holding both texts.
            Map<ExtendedDataEntity, StringBuilder> errorMsg = new HashMap<>(16);
            // The number pass and the name pass run over the same cloud groups, and only the records
            // that pass both are kept, in one ordered set.
            List<ExtendedDataEntity> numberPassDataList = filterRepeatedData(cloudTypeMap, errorMsg, "number");
            result.addAll(numberPassDataList);
            List<ExtendedDataEntity> namePassDataList = filterRepeatedData(cloudTypeMap, errorMsg, "name");
            // Example in one cloud: r1 (N1, X), r2 (N1, Y), r3 (N2, X); the number pass keeps r1
            // and r3, the name pass keeps r1 and r2, so only r1 remains while r2 and r3 are
            // flagged.
            result.retainAll(namePassDataList);
            if (!errorMsg.isEmpty()) {
                errorMsg.forEach((key, value) -> addErrorMessage(key, value.toString()));
                errorMsg.clear();
            }
            // The cloud groups are no longer needed once both passes are done; the caller goes on
            // with the returned set.
            cloudTypeMap.clear();
            return result;
        }

        /**
         * Runs one duplicate pass for the given property: within each group of equal values the
         * first record is kept and every later one is flagged, so one record of any duplicate set
         * survives the pass. Grouping by the raw string relies on the required-field check having
         * already rejected empty numbers and names.
         */
        private List<ExtendedDataEntity> filterRepeatedData(Map<String, List<ExtendedDataEntity>> groupMapByCloud,
                Map<ExtendedDataEntity, StringBuilder> errorMsg, String prop) {
            List<ExtendedDataEntity> result = new ArrayList<>(10);
            for (List<ExtendedDataEntity> types : groupMapByCloud.values()) {
                // A cloud with a single saved record cannot hold a duplicate.
                if (types.size() == 1) {
                    result.addAll(types);
                    continue;
                }
                Map<String, List<ExtendedDataEntity>> groupMapByProp = types.stream()
                        .collect(Collectors.groupingBy(item -> item.getDataEntity().getString(prop)));
                for (Map.Entry<String, List<ExtendedDataEntity>> entry : groupMapByProp.entrySet()) {
                    // 重复数据校验
                    List<ExtendedDataEntity> values = entry.getValue();
                    if (values.size() == 1) {
                        result.addAll(values);
                        continue;
                    }
                    // 标记重复
                    String tip;
                    if ("number".equals(prop)) {
                        tip = ResManager.loadKDString("%1$s：组织”%2$s“在“%3$s”下存在相同编码的数据。",
                                "AssistantGroupValidator_0", BOS_BD_OPP);
                    } else {
                        tip = ResManager.loadKDString("%1$s：组织”%2$s“在“%3$s”下存在相同名称的数据。",
                                "AssistantGroupValidator_1", BOS_BD_OPP);
                    }
                    Iterator<ExtendedDataEntity> iterator = values.iterator();
                    // Grouping keeps the order of the cloud list, so the earliest record of the
                    // save batch is the one kept.
                    ExtendedDataEntity first = iterator.next();
                    result.add(first);
                    DynamicObject data = first.getDataEntity();
                    // Every flagged duplicate's message names the organization and cloud of the
                    // kept record.
                    String orgName = data.getString("createorg.name");
                    String cloudName = data.getString(PROP_CLOUD_NAME);
                    String key = entry.getKey();
                    while (iterator.hasNext()) {
                        ExtendedDataEntity dataEntity = iterator.next();
                        errorMsg.computeIfAbsent(dataEntity, v -> new StringBuilder()).append(
                                String.format(tip, key, orgName, cloudName));
                        // Removing from the grouping list leaves the cloud lists intact, so the
                        // second pass still sees every record.
                        iterator.remove();
                    }
                }

            }
            return result;
        }

        /**
         * 前置检查
         *
         * @param groupMapByCloud cloudTypeMap
         * @return 前置校验通过无重复数据后，需要在数据库中校验名称编码的过滤条件
         */
        private QFilter preValidate(Map<String, List<ExtendedDataEntity>> groupMapByCloud) {
            // Indexes of records already failed by earlier validators; such records are skipped
            // throughout.
            HashSet<Integer> errorDataIndexes = getValidateContext().getValidateResults().getErrorDataIndexs();
            ExtendedDataEntity[] dataEntities = getDataEntities();
            // Ids of records loaded from the database, meaning updates, so their stored business
            // cloud can be compared with the one being saved.
            List<Long> dataIds = Arrays.stream(dataEntities)
                    .filter(data -> !errorDataIndexes.contains(data.getDataEntityIndex()) && data.getDataEntity()
                            .getDataEntityState()
                            .getFromDatabase())
                    .mapToLong(value -> value.getDataEntity()
                            .getLong("id"))
                    .boxed()
                    .collect(Collectors.toList());
            Map<Long, String> cloudMap = new HashMap<>(16);

            // 获取数据库中原始数据的id和业务云vid
            QFilter[] filters = {new QFilter("id", "in", dataIds)};
            // One query returns the stored cloud id for each updated record; new records have no
            // entry in the map.
            try (DataSet ds = ORM.create()
                    .queryDataSet(this.getClass()
                            .getName(), ENTITY_ASSISTANT_GROUP, "id, fbizcloudid", filters)) {
                ds.forEach(row -> cloudMap.put(row.getLong("id"), row.getString("fbizcloudid")));
            }
            Set<Object> orgIds = new HashSet<>(16);
            Set<Object> viewIds = new HashSet<>(16);
            // The order of the conditions matters: a cloud change reports its own error and skips
            // the required-field messages, and the required-field check must pass before the
            // create org and view references below are read.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 没有必录的数据直接跳过
                if (errorDataIndexes.contains(dataEntity.getDataEntityIndex())
                        || isModifyBizCloudInfo(dataEntity, cloudMap)
                        || !mustInputValidate(dataEntity)) {
                    continue;
                }
                DynamicObject obj = dataEntity.getDataEntity();
                // Org and view ids of every grouped record are gathered so all control views are
                // loaded in one query.
                orgIds.add(obj.getDynamicObject("createorg").getPkValue());
                viewIds.add(obj.getDynamicObject(PROP_CTRL_VIEW).getPkValue());
                groupMapByCloud.computeIfAbsent(obj.getString(PROP_CLOUD_NUMBER), v -> new ArrayList<>(10))
                        .add(dataEntity);
            }
            return businessValidate(groupMapByCloud, orgIds, viewIds);
        }

        /**
         * 校验是否修改“业务云”信息
         *
         * @param dataEntity 当前数据
         * @param cloudMap 数据库原始数据和vid集合
         */
        private boolean isModifyBizCloudInfo(ExtendedDataEntity dataEntity, Map<Long, String> cloudMap) {
            // New records have no stored cloud to change. For updates the stored id is compared
            // with the current reference id, a missing reference counting as null, so clearing the
            // cloud is also reported as a change.
            DynamicObject currData = dataEntity.getDataEntity();
            if (!currData.getDataEntityState().getFromDatabase()) {
                return false;
            }
            DynamicObject cloud = currData.getDynamicObject("fbizcloudid");
            String cloudId = null;
            if (null != cloud) {
                cloudId = (String)cloud.getPkValue();
            }
            Long pk = (Long)currData.getPkValue();
            if (!Objects.equals(cloudMap.get(pk), cloudId)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("不能直接修改”业务云“。", "AssistantGroupValidator_16", BOS_BD_OPP));
                return true;
            }
            return false;
        }

        /**
         * 必录字段校验
         *
         * @param dataEntity 当前数据
         * @return 返回是否校验通过, 不通过的数据不会作为后续校验的数据
         */
        private boolean mustInputValidate(ExtendedDataEntity dataEntity) {
            // Returns at the first missing field, so each record gets at most one required-field
            // message.
            DynamicObject obj = dataEntity.getDataEntity();

            // 业务云必录，后续校验都需要通过业务云作为过滤条件
            String cloudNumber = obj.getString(PROP_CLOUD_NUMBER);
            if (StringUtils.isEmpty(cloudNumber)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("”业务云“不存在，请检查。", "AssistantGroupValidator_2", BOS_BD_OPP));
                return false;
            }

            // 编码必录
            String number = obj.getString("number");
            if (StringUtils.isEmpty(number)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("”编码“为空，请检查。", "AssistantGroupValidator_3", BOS_BD_OPP));
                return false;
            }

            // 名称必录
            String name = obj.getString("name");
            if (StringUtils.isEmpty(name)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("”名称“为空，请检查。", "AssistantGroupValidator_4", BOS_BD_OPP));
                return false;
            }

            // 控制策略
            if (StringUtils.isEmpty(obj.getString("ctrlstrategy"))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("”辅助资料管控策略“为空，请检查。", "AssistantGroupValidator_5", BOS_BD_OPP));
                return false;
            }
            // 控制视图
            DynamicObject ctrlView = obj.getDynamicObject(PROP_CTRL_VIEW);
            if (StringUtils.isBlank(ctrlView)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("”控制视图“不存在，请检查。", "AssistantGroupValidator_6", BOS_BD_OPP));
                return false;
            }
            // 创建组织
            DynamicObject createOrg = obj.getDynamicObject("createorg");
            if (StringUtils.isBlank(createOrg)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("”创建组织“不存在，请检查。", "AssistantGroupValidator_7", BOS_BD_OPP));
                return false;
            }
            return true;
        }

        /**
         * Applies the control view rules to each grouped record, removing failures from their
         * cloud list and dropping clouds left empty, then builds the stored-data filter from the
         * survivors.
         */
        private QFilter businessValidate(Map<String, List<ExtendedDataEntity>> groupMapByCloud, Set<Object> orgIds,
                Set<Object> viewIds) {
            // 保存的创建组织和控制视图批量查出来
            if (orgIds.isEmpty() || viewIds.isEmpty()) {
                return null;
            }
            Map<Long, View> viewMap = View.getView(orgIds, viewIds);
            Set<String> groupNumberSet = new HashSet<>(16);
            Set<String> groupNameSet = new HashSet<>(16);
            Iterator<Map.Entry<String, List<ExtendedDataEntity>>> iterator = groupMapByCloud.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<ExtendedDataEntity>> entry = iterator.next();
                List<ExtendedDataEntity> values = entry.getValue();
                Iterator<ExtendedDataEntity> it = values.iterator();
                while (it.hasNext()) {
                    ExtendedDataEntity next = it.next();
                    DynamicObject data = next.getDataEntity();

                    // 辅助资料控制视图校验
                    DynamicObject viewData = data.getDynamicObject(PROP_CTRL_VIEW);
                    Long viewId = (Long)viewData.getPkValue();
                    // A view has no entry when none of its structure rows matched the requested
                    // orgs, and that fails the same way as an org outside the view.
                    View view = viewMap.get(viewId);
                    DynamicObject org = data.getDynamicObject("createorg");
                    Long orgId = (Long)org.getPkValue();
                    if (null == view || !view.orgIds.contains(orgId)) {
                        addErrorMessage(next,
                                ResManager.loadKDString("创建组织不在控制视图内，保存失败。",
                                        "AssistantGroupValidator_8", BOS_BD_OPP));
                        it.remove();
                        continue;
                    }

                    // 视图组织禁用或者封存不可保存
                    if (view.disableOrgIds.contains(orgId)) {
                        addErrorMessage(next,
                                ResManager.loadKDString("创建组织已经被禁用或者封存，保存失败。",
                                        "AssistantGroupValidator_15", BOS_BD_OPP));
                        it.remove();
                        continue;
                    }

                    // 集团管控开启时，创建组织必须是视图根组织
                    boolean isGroupCtrl = data.getBoolean(PROP_GROUP_CONTROL);
                    // rootOrgId is set only when the root org itself was among the queried orgs,
                    // which always holds when this record's own org is the root.
                    boolean notRootOrg = isGroupCtrl && (null == view.rootOrgId || !(view.rootOrgId.equals(orgId)));
                    if (notRootOrg) {
                        addErrorMessage(next,
                                ResManager.loadKDString("只有视图根组织才可以开启集团管控。", "AssistantGroupValidator_9",
                                        BOS_BD_OPP));
                        it.remove();
                        continue;
                    }

                    // 集团管控，启用时， 辅助资料控制策略不可以为“7：私有分类”。
                    if (isGroupCtrl && "7".equals(data.getString("ctrlstrategy"))) {
                        addErrorMessage(next,
                                ResManager.loadKDString("控制策略为私有的类别，不可以开启集团管控。", "AssistantGroupValidator_10",
                                        BOS_BD_OPP));
                        it.remove();
                        continue;
                    }
                    // Only records that passed every rule add their number and name to the
                    // stored-data filter.
                    groupNumberSet.add(data.getString("number"));
                    groupNameSet.add(data.getString("name"));
                }
                // An emptied cloud is removed so its number stays out of the filter and out of the
                // caller's map.
                if (values.isEmpty()) {
                    iterator.remove();
                }
            }
            // Resulting condition: cloud number in the remaining clouds, and number in the saved
            // numbers or name in the saved names.
            QFilter filter = new QFilter("number", "in", groupNumberSet);
            filter.or(new QFilter("name", "in", groupNameSet));
            return new QFilter("fbizcloudid.number", "in", new ArrayList<>(groupMapByCloud.keySet())).and(filter);
        }

        /**
         * 辅助资料组别数据重复校验
         *
         * @param entity 保存时的数据
         * @param saveData 更新的数据
         * @param dbData 数据库中的数据
         * @return 是否存在重复数据
         */
        private boolean dataRepeatedValidate(ExtendedDataEntity entity, DynamicObject saveData, DynamicObject dbData) {
            // One stored row can match both number and name; the two messages are joined into a
            // single error naming the stored row's org and cloud, and true is returned when either
            // matched.
            StringBuilder err = new StringBuilder();
            String createOrgName = dbData.getString("createorg.name");
            String cloudName = dbData.getString(PROP_CLOUD_NAME);

            String sourceNumber = saveData.getString("number");
            String targetNumber = dbData.getString("number");
            if (sourceNumber.equals(targetNumber)) {
                err.append(String.format(ResManager.loadKDString("%1$s：组织”%2$s“在“%3$s”下存在相同编码的数据。",
                        "AssistantGroupValidator_0", BOS_BD_OPP), targetNumber, createOrgName, cloudName));
            }
            String sourceName = saveData.getString("name");
            String targetName = dbData.getString("name");
            if (sourceName.equals(targetName)) {
                err.append(String.format(ResManager.loadKDString("%1$s：组织”%2$s“在“%3$s”下存在相同名称的数据。",
                        "AssistantGroupValidator_1", BOS_BD_OPP), targetName, createOrgName, cloudName));
            }
            if (StringUtils.isNotBlank(err.toString())) {
                addErrorMessage(entity, err.toString());
                return true;
            }
            return false;
        }

        /**
         * 存在辅助资料的组别更新校验
         *
         * @param curr2OriginalDataMap curr2OriginalDataMap
         */
        private void hasAssistantValidate(Map<ExtendedDataEntity, DynamicObject> curr2OriginalDataMap) {
            // Detail rows are looked up once for all candidate categories.
            Set<Long> groupIds = getExistAssistantGroupIds(curr2OriginalDataMap);
            List<ExtendedDataEntity> nextFilterDataList = new ArrayList<>(groupIds.size());

            Iterator<Map.Entry<ExtendedDataEntity, DynamicObject>> it = curr2OriginalDataMap.entrySet()
                    .iterator();
            while (it.hasNext()) {
                Map.Entry<ExtendedDataEntity, DynamicObject> entry = it.next();
                // The map is drained while it is walked.
                it.remove();
                ExtendedDataEntity dataEntity = entry.getKey();
                DynamicObject currData = dataEntity.getDataEntity();
                String number = currData.getString("number");
                DynamicObject originalData = entry.getValue();
                Long groupId = originalData.getLong("id");
                // The checks below are exclusive: a strategy change is reported before a view
                // change, and only a record with neither can reach the group-control check.
                // Categories without detail rows pass all three.
                boolean hasAssistantData = groupIds.contains(groupId);
                // 更新辅助资料控制策略
                if (hasAssistantData && isUpdateStrategy(currData, originalData)) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("“%s”分类下有辅助资料明细，不能变更控制策略。",
                                    "AssistantGroupValidator_12", BOS_BD_OPP), number));
                    continue;
                }

                // 更新控制视图
                if (hasAssistantData && isUpdateView(currData, originalData)) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("“%s”分类下有辅助资料明细，不能变更控制视图。",
                                    "AssistantGroupValidator_13", BOS_BD_OPP), number));
                    continue;
                }

                // 设置集团管控
                if (hasAssistantData && isSetGroupCtrl(currData, originalData)) {
                    // Enabling group control on a category that has details still needs the
                    // per-org check on its detail rows.
                    nextFilterDataList.add(dataEntity);
                }
            }
            if (!nextFilterDataList.isEmpty()) {
                setGroupCtrlValidate(nextFilterDataList);
            }
        }

        /**
         * 获取已经存在辅助资料明细的辅助资料分类的FID
         *
         * @param curr2OriginalDataMap curr2OriginalDataMap
         * @return groupIds
         */
        private Set<Long> getExistAssistantGroupIds(Map<ExtendedDataEntity, DynamicObject> curr2OriginalDataMap) {
            // Stored ids of the candidate categories, taken from the queried rows.
            List<Long> groupIds = new ArrayList<>(curr2OriginalDataMap.size());
            curr2OriginalDataMap.values()
                    .forEach(e -> groupIds.add(e.getLong("id")));
            // Grouping by fgroupid returns each category that has detail rows once.
            SqlBuilder builder = new SqlBuilder();
            builder.append("select fgroupid from t_bas_assistantdataentry where")
                    .appendIn("fgroupid", groupIds.toArray())
                    .append("group by fgroupid");
            Set<Long> result = new HashSet<>(groupIds.size());
            try (DataSet ds = DB.queryDataSet(this.getClass()
                    .getName(), DBRoute.basedata, builder)) {
                ds.forEach(row -> result.add(row.getLong("fgroupid")));
            }
            return result;
        }

        /**
         * 本地数据校验
         *
         * @param entity 保存的数据
         * @param saveData 即将保存的数据
         * @param dbTypeList 根据“业务云”和当前保存数据集合一致的辅助资料组别
         */
        private DynamicObject localValidate(ExtendedDataEntity entity, DynamicObject saveData,
                List<DynamicObject> dbTypeList) {
            // 保存数据在数据库中存在的对应的数据，不存在则不再校验，例如插入操作
            Object pkValue = saveData.getPkValue();
            // Walks the stored rows of the record's cloud: the row with the record's own id
            // becomes the original, every other row is checked for an equal number or name, and
            // the first duplicate stops the walk.
            DynamicObject originalData = null;
            boolean needVerifyAttribute = true;
            for (DynamicObject dbData : dbTypeList) {
                // 当前值是修改操作则主键一定相同
                if (pkValue.equals(dbData.getLong("id"))) {
                    originalData = dbData;
                    continue;
                }
                // 同一个“业务云”下，重复数据校验
                if (dataRepeatedValidate(entity, saveData, dbData)) {
                    needVerifyAttribute = false;
                    break;
                }
            }
            // A duplicate, or a record without its own stored row, ends the checks here with null.
            if (!needVerifyAttribute || null == originalData) {
                return null;
            }

            // The queried row holds the create org as an id, which is compared with the current
            // reference id.
            DynamicObject currOrg = saveData.getDynamicObject("createorg");
            // 不能直接修改“创建组织”，新建时也不会进入这个分支
            if (!Objects.equals(currOrg.getPkValue(), originalData.get("createorg"))) {
                addErrorMessage(entity,
                        ResManager.loadKDString("不能直接修改辅助资料分类的创建组织，请在列表界面通过“管理权转让”变更。",
                                "AssistantGroupValidator_11", BOS_BD_OPP));
                return null;
            }

            // 更新辅助资料控制策略
            boolean updateStrategy = isUpdateStrategy(saveData, originalData);

            // 启用集团管控
            boolean setGroupCtrl = isSetGroupCtrl(saveData, originalData);

            // 控制视图发生变更
            boolean updateView = isUpdateView(saveData, originalData);

            // The original row is returned only when at least one of the three tracked settings
            // changes, since only those changes need the detail-row checks.
            if (!updateStrategy && !setGroupCtrl && !updateView) {
                return null;
            }
            return originalData;
        }

        /**
         * 更新控制策略校验
         *
         * @param currData 当前数据
         * @param originalData 原始数据
         * @return 是否有更新
         */
        private boolean isUpdateStrategy(DynamicObject currData, DynamicObject originalData) {
            // Compared as strings, so a null on one side and a value on the other counts as a
            // change.
            return !Objects.equals(currData.getString("ctrlstrategy"), originalData.getString("ctrlstrategy"));
        }

        /**
         * 启用集团管控校验
         *
         * @param currData 当前数据
         * @param originalData 原始数据
         * @return 是否有更新
         */
        private boolean isSetGroupCtrl(DynamicObject currData, DynamicObject originalData) {
            // True only when the saved value is on and differs from the stored one; turning group
            // control off, or leaving it on, returns false.
            boolean isGroupCtrl = currData.getBoolean(PROP_GROUP_CONTROL);
            return isGroupCtrl && !Objects.equals(currData.getString(PROP_GROUP_CONTROL),
                    originalData.getString(PROP_GROUP_CONTROL));
        }

        /**
         * 更新控制视图
         *
         * @param currData 当前数据
         * @param originalData 原始数据
         * @return 是否有更新
         */
        private boolean isUpdateView(DynamicObject currData, DynamicObject originalData) {
            // Compares the current view id with the view id held by the queried row.
            DynamicObject currView = currData.getDynamicObject(PROP_CTRL_VIEW);
            return !Objects.equals(currView.getPkValue(), originalData.get("ctrlview"));
        }

        /**
         * 修改集团管控校验
         *
         * @param entities 满足条件的数据
         */
        private void setGroupCtrlValidate(List<ExtendedDataEntity> entities) {
            // Ids come from the data entities, the same categories that were found to have detail
            // rows.
            List<Long> groupIds = new ArrayList<>(entities.size());
            entities.forEach(e -> groupIds.add(e.getDataEntity()
                    .getLong("id")));
            SqlBuilder builder = new SqlBuilder();
            // Grouping by group and org returns each distinct creating org of a category's detail
            // rows once.
            builder.append("select fgroupid, fcreateorgid from t_bas_assistantdataentry where")
                    .appendIn("fgroupid", groupIds.toArray())
                    .append("group by fgroupid, fcreateorgid");

            // 按照组别ID分组， 每个组别的明细中存在多个组织需要做校验
            Map<Long, Set<Long>> groupOrgMap = new HashMap<>(groupIds.size());
            try (DataSet ds = DB.queryDataSet(this.getClass()
                    .getName(), DBRoute.basedata, builder)) {
                ds.forEach(e -> groupOrgMap.computeIfAbsent(e.getLong("fgroupid"), v -> new HashSet<>(16))
                        .add(e.getLong("fcreateorgid")));
            }
            for (ExtendedDataEntity entity : entities) {
                DynamicObject currData = entity.getDataEntity();
                Long groupId = (Long)currData.getPkValue();
                Set<Long> createOrgIds = groupOrgMap.get(groupId);
                // A category with no detail rows leaves nothing to check.
                if (CollectionUtils.isEmpty(createOrgIds)) {
                    continue;
                }
                Long createOrgId = (Long)currData.getDynamicObject("createorg")
                        .getPkValue();
                // 辅助资料明细的创建组织有多个，或者创建组织不是当前集团管控数据的创建组织，不能开启集团管控
                boolean disableSetGroupCtrl = createOrgIds.size() > 1 || (createOrgIds.size() == 1
                        && !createOrgIds.contains(createOrgId));

                // Example for a category created by org 100: detail orgs {100} pass, {200} fail,
                // and {100, 200} fail because more than one org created details.
                if (disableSetGroupCtrl) {
                    String number = currData.getString("number");
                    addErrorMessage(entity, String.format(
                            ResManager.loadKDString("“%s”分类下有非集团创建的辅助资料明细，不能设置集团管控。",
                                    "AssistantGroupValidator_14", BOS_BD_OPP), number));
                }
            }

        }
    }

    /**
     * Per view, the structure rows loaded for the requested orgs: which of those orgs belong to
     * it, which one is its root, and which are disabled or frozen.
     */
    private static class View {
        private Long viewId;

        /**
         * Org whose structure row has no parent; it stays null unless that org was among the
         * queried orgs.
         */
        private Long rootOrgId;

        private Set<Long> orgIds = new HashSet<>(16);

        /**
         * Orgs that are frozen in the view or disabled.
         */
        private Set<Long> disableOrgIds = new HashSet<>(1);

        private View(Long viewId) {
            this.viewId = viewId;
        }

        /**
         * 获取无重复数据的控制视图（bos_org_structure）
         *
         * @param orgIds 组织id
         * @param viewIds 视图id
         * @return 无重复的数据集合
         */
        private static Map<Long, View> getView(Set<Object> orgIds, Set<Object> viewIds) {
            // Both filters restrict rows to the saved views and orgs, so each View holds only
            // those orgs, not the full membership of the view.
            QFilter[] filters = {new QFilter("view", "in", viewIds), new QFilter("org", "in", orgIds)};
            Map<Long, View> viewMap = new HashMap<>(16);
            try (DataSet ds = ORM.create()
                    .queryDataSet(View.class.getName(), "bos_org_structure",
                            "view, parent, org, org.enable, isfreeze", filters)) {
                for (Row row : ds) {
                    Long viewId = row.getLong("view");
                    // One View per view id, built up as its rows arrive.
                    View view = viewMap.computeIfAbsent(viewId, v -> new View(viewId));
                    Long orgId = row.getLong("org");
                    view.orgIds.add(orgId);
                    Long parentId = row.getLong("parent");
                    // A parent of null or 0 marks the root row of the view.
                    if (null == parentId || 0L == parentId) {
                        view.rootOrgId = orgId;
                    }
                    // 封存或者禁用的数据
                    if (row.getBoolean("isfreeze") || !row.getBoolean("org.enable")) {
                        view.disableOrgIds.add(orgId);
                    }
                }
            }
            return viewMap;
        }
    }

}
