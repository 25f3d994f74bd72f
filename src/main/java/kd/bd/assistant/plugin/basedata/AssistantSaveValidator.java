/*
 * Validates a batch of assistant data records on save and attaches an error message to each record
 * that fails. validate runs four stages in a fixed order, and each stage removes the records it
 * rejects so that later stages only see the survivors. preVerification checks required fields and
 * the fields that may not change on update, then groups the surviving records into TypeItem
 * buckets keyed by category. The organisation stage checks each record's create org against the
 * category's control view, root org and create-org hierarchy, using View data read from
 * bos_org_structure. The duplicate stage compares number, and name unless a bill parameter allows
 * duplicate names, first within the batch and then against stored rows. The last stage builds
 * TreeNode trees from new records and checks create-org consistency and access to the parent
 * record.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * description: 辅助资料保存服务端校验
 *
 */
public class AssistantSaveValidator extends AbstractValidator {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-opplugin";
    /**
     * Entity used both to read bill parameters and for every database query about existing
     * records.
     */
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";
    private static final String PROP_GROUP_ID = "group.id";
    private static final String PROP_CTRL_VIEW = "ctrlview";
    private static final String PROP_CREATE_ORG_ID = "createorg.id";
    public static final String PROP_GROUP = "group";

    /**
     * True when the bill parameter assistantnamevalidator is set. This skips every name-based
     * duplicate check, both in the batch and against the database, and leaves names out of the
     * query filter.
     */
    private boolean noValidateName = false;
    /**
     * Long-number delimiter of the entity. mustInputVerification rejects numbers that contain it,
     * and a blank delimiter disables that check.
     */
    private String delimiter;

    public AssistantSaveValidator() {
        // Read once per validator instance, so every record in the batch sees the same setting.
        Object billParameter = SystemParamServiceHelper.getBillParameter(ASSISTANT_ENTITY, "assistantnamevalidator");
        if (StringUtils.isNotBlank(billParameter)) {
            // A blank parameter keeps the default false, which means names are checked for
            // duplicates.
            this.noValidateName = (boolean) billParameter;
        }

        delimiter = getLongNumberDLM(ASSISTANT_ENTITY);
    }

    public static String getLongNumberDLM(String entity) {
        return BaseDataCommonService.getLongNumberDLM(entity);
    }

    @Override
    public void validate() {
        // preVerification fills orgIds and viewIds as a side effect, and orgLegalVerification
        // needs both to load the view data in one query.
        Set<Object> orgIds = new HashSet<>(16);
        Set<Object> viewIds = new HashSet<>(16);
        // typeItems is shared and mutated by every stage: each stage removes rejected entities
        // from their TypeItem and drops TypeItems that become empty, which is why the stages must
        // run in this order.
        List<TypeItem> typeItems = preVerification(orgIds, viewIds);

        // 数据的组织合法性 校验
        orgLegalVerification(typeItems, orgIds, viewIds);

        // 数据重复性校验
        repeatedDataVerification(typeItems);

        // 上级资料 正确性校验
        parentCorrectnessVerification(typeItems);
    }

    /**
     * Runs the per-record checks and buckets passing records by category primary key. The
     * LinkedHashMap keeps categories in first-seen order, and the returned list is a new list that
     * later stages mutate.
     */
    private List<TypeItem> preVerification(Set<Object> orgIds, Set<Object> viewIds) {
        // Stored values are loaded once for all updated records before the loop, so
        // propEnableModifyVerification can compare without a query per record.
        Map<Long, DisableModifyProp> propMap = getModifyProp();
        //获取校验失败的数据
        HashSet<Integer> errorDataIndexes = getValidateContext().getValidateResults().getErrorDataIndexs();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Map<Object, TypeItem> map = new LinkedHashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //过滤掉前面已产生错误的数据
            if (errorDataIndexes.contains(dataEntity.getDataEntityIndex())) {
                continue;
            }
            // 必填项校验
            if (!mustInputVerification(dataEntity)) {
                continue;
            }

            // 校验修改的禁止更改字段没有被修改
            if (!propEnableModifyVerification(dataEntity, propMap)) {
                continue;
            }
            // mustInputVerification has already replaced id values of group and createorg with
            // loaded objects, so the getDynamicObject calls here have objects to read.
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject group = data.getDynamicObject(PROP_GROUP);
            // The first record of a category creates its TypeItem. Every record, including that
            // first one, is then added to dataEntities by the chained add.
            map.computeIfAbsent(group.getPkValue(), k -> new TypeItem(group, dataEntity)).dataEntities.add(dataEntity);

            // Collected for View.getView, which loads org-structure rows only for these orgs and
            // views.
            orgIds.add(data.getDynamicObject("createorg").getPkValue());
            viewIds.add(group.getDynamicObject(PROP_CTRL_VIEW).getPkValue());
        }
        return new ArrayList<>(map.values());
    }

    /**
     * 更新的时候校验下禁止修改的字段是否被修改
     *
     * @return DisableModifyProp集合
     */
    private Map<Long, DisableModifyProp> getModifyProp() {
        //获取校验失败的数据
        HashSet<Integer> errorDataIndexes = getValidateContext().getValidateResults().getErrorDataIndexs();
        // Only records that exist in the database and have not failed earlier validators are
        // looked up, because new records have no stored state to compare.
        List<Long> dataIds = Arrays.stream(getDataEntities())
                .filter(data -> !errorDataIndexes.contains(data.getDataEntityIndex())
                        && data.getDataEntity().getDataEntityState().getFromDatabase())
                .mapToLong(value -> value.getDataEntity().getLong("id"))
                .boxed()
                .collect(Collectors.toList());
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds)};
        Map<Long, DisableModifyProp> propMap = new HashMap<>(16);
        // Reads the stored createorg, enable and group for each id; try-with-resources closes the
        // DataSet.
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), ASSISTANT_ENTITY,
                "id, createorg, enable, group", filters)) {
            ds.forEach(row -> {
                DisableModifyProp prop = new DisableModifyProp(row.getLong("createorg"),
                        row.getBoolean("enable"), row.getLong("group"));
                // Keyed by stored id, which matches currData.getPkValue() cast to Long in
                // propEnableModifyVerification.
                propMap.put(row.getLong("id"), prop);
            });
        }
        return propMap;
    }

    /**
     * Rejects an updated record whose create org, category or enable flag differs from its stored
     * value. New records pass, and so do updated records with no stored row. Only the first
     * difference found is reported.
     */
    private boolean propEnableModifyVerification(ExtendedDataEntity dataEntity,
                                                 Map<Long, DisableModifyProp> propMap) {
        DynamicObject currData = dataEntity.getDataEntity();
        if (!currData.getDataEntityState().getFromDatabase()) {
            return true;
        }
        Long pk = (Long) currData.getPkValue();
        DisableModifyProp prop = propMap.get(pk);
        if (null == prop) {
            return true;
        }
        DynamicObject org = currData.getDynamicObject("createorg");
        // A missing createorg compares as 0L. For example, a stored org 100 against an empty org
        // fails this check.
        Long orgId = 0L;
        if (null != org) {
            orgId = (Long) org.getPkValue();
        }
        if (!Objects.equals(orgId, prop.orgId)) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "不能修改辅助资料的创建组织，请在列表界面通过“管理权转让”变更。",
                    "AssistantSaveValidator_19", SYSTEM_TYPE));
            return false;
        }
        DynamicObject group = currData.getDynamicObject(PROP_GROUP);
        // A missing group compares as 0L in the same way as the org above.
        Long groupId = 0L;
        if (null != group) {
            groupId = (Long) group.getPkValue();
        }
        if (!Objects.equals(groupId, prop.groupId)) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "不能修改辅助资料类别信息。",
                    "AssistantSaveValidator_20", SYSTEM_TYPE));
            return false;
        }

        if (currData.getBoolean("enable") != prop.enable) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "不能修改辅助资料的使用状态，请通过启用或禁用操作更新数据使用状态。",
                    "AssistantSaveValidator_21", SYSTEM_TYPE));
            return false;
        }
        return true;
    }

    /**
     * 必填项校验，编码、创建组织、名称、类别是必填字段
     *
     * @param dataEntity ExtendedDataEntity
     * @return 必填项校验结果
     */
    private boolean mustInputVerification(ExtendedDataEntity dataEntity) {
        // Checks run in a fixed order and stop at the first failure, so this method gives each
        // record at most one message.
        DynamicObject data = dataEntity.getDataEntity();
        String number = data.getString("number");
        if (StringUtils.isEmpty(number)) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "”编码“为空，请检查。",
                    "AssistantSaveValidator_8", SYSTEM_TYPE));
            return false;
        }

        String name = data.getString("name");
        if (StringUtils.isEmpty(name)) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "”名称“为空，请检查。",
                    "AssistantSaveValidator_9", SYSTEM_TYPE));
            return false;
        }
        // getDynamicObjectValue also writes the loaded object back into data, which later stages
        // rely on when they call getDynamicObject on createorg and group.
        DynamicObject createOrg = getDynamicObjectValue(data, "createorg", "bos_org");
        // Null here means the org value was empty or its id could not be loaded.
        if (StringUtils.isBlank(createOrg)) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "”创建组织“不存在，请检查。",
                    "AssistantSaveValidator_10", SYSTEM_TYPE));
            return false;
        }
        DynamicObject group = getDynamicObjectValue(data, PROP_GROUP, "bos_assistantdatagroup");
        if (null == group) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "”类别“不存在，请检查。",
                    "AssistantSaveValidator_11", SYSTEM_TYPE));
            return false;
        }
        // The category's control view and create org are required because TypeItem and
        // orgLegalVerification read their primary keys without null checks.
        DynamicObject view = group.getDynamicObject(PROP_CTRL_VIEW);
        if (StringUtils.isBlank(view)) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "”类别视图“不存在，请检查。",
                    "AssistantSaveValidator_12", SYSTEM_TYPE));
            return false;
        }
        DynamicObject typeOrg = group.getDynamicObject("createorg");
        if (StringUtils.isBlank(typeOrg)) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "”类别创建组织“不存在，请检查。",
                    "AssistantSaveValidator_13", SYSTEM_TYPE));
            return false;
        }
        // Example: with a delimiter of ".", a number such as "A.01" is rejected, with the
        // delimiter placed into the message.
        if (StringUtils.isNotBlank(delimiter) && number.contains(delimiter)) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "编码不能包含“%s”。",
                    "AssistantSaveValidator_2", SYSTEM_TYPE), delimiter));
            return false;
        }

        // A parent must belong to the same category. Comparing group.id on both sides works
        // whether the parent was loaded by id or was already an object.
        DynamicObject parent = getDynamicObjectValue(data, "parent", ASSISTANT_ENTITY);
        if (null != parent
                && !Objects.equals(parent.get(PROP_GROUP_ID), data.get(PROP_GROUP_ID))) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "辅助资料的类别与其上级辅助资料类别不一致。",
                    "AssistantSaveValidator_22", SYSTEM_TYPE));
            return false;
        }

        // A disabled parent is checked only for new records; updated records are not rejected for
        // a disabled parent here.
        boolean isUpdate = data.getDataEntityState().getFromDatabase();
        // 如果是新增
        if (!isUpdate) {
            if (null != parent && !parent.getBoolean("enable")) {
                // 上级资料状态
                String parentNumber = parent.getString("number");
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "保存失败，上级辅助资料”%s“为禁用状态。",
                        "AssistantSaveValidator_7", SYSTEM_TYPE), parentNumber));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取关联字段的值，如果是动态类型无需从库里查询，否则使用服务加载数据
     *
     * @param data   当前数据
     * @param prop   字段名称
     * @param entity 目标类型
     */
    private DynamicObject getDynamicObjectValue(DynamicObject data, String prop,
                                                String entity) {
        // Accepts three value shapes. A loaded object is returned as is. A Long or String id is
        // loaded from entity and cached back into data. Anything else, including null, yields
        // null.
        Object value = data.get(prop);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Long) {
            DynamicObject propValue = BusinessDataServiceHelper.loadSingle(value, entity);
            if (null != propValue) {
                // Writing the object back means a second call for the same prop returns it without
                // another load.
                data.set(prop, propValue);
                return propValue;
            }
        } else if (value instanceof String) {
            DynamicObject propValue = BusinessDataServiceHelper.loadSingle(Long.valueOf(value.toString()), entity);
            if (null != propValue) {
                data.set(prop, propValue);
                return propValue;
            }
        }
        return null;
    }

    /**
     * 数据的组织合法性校验
     */
    private void orgLegalVerification(List<TypeItem> typeItems, Set<Object> orgIds, Set<Object> viewIds) {
        // Empty sets mean no record survived preVerification, so there is nothing to check and no
        // query is run.
        if (orgIds.isEmpty() || viewIds.isEmpty()) { return; }
        Map<Long, Set<Long>> viewOrgMap = new HashMap<>(16);
        // The query is limited to the batch's create orgs, so each View holds only those orgs, and
        // its rootOrgId is set only when one of them is the view's root.
        Map<Long, View> viewMap = View.getView(orgIds, viewIds);
        Iterator<TypeItem> it = typeItems.iterator();
        while (it.hasNext()) {
            TypeItem item = it.next();
            // A null view means no batch create org of any category was found in this control
            // view, so every record of the item fails the first check.
            View view = viewMap.get(item.viewId);

            Iterator<ExtendedDataEntity> iterator = item.dataEntities.iterator();
            while (iterator.hasNext()) {
                ExtendedDataEntity dataEntity = iterator.next();
                DynamicObject data = dataEntity.getDataEntity();
                Long orgId = (Long) data.getDynamicObject("createorg").getPkValue();
                if (null == view || !view.orgIds.contains(orgId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString(
                            "创建组织不在控制视图内，保存失败。",
                            "AssistantSaveValidator_14", SYSTEM_TYPE));
                    iterator.remove();
                    continue;
                }
                if (view.disableOrgIds.contains(orgId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString(
                            "创建组织已经被禁用或者封存，保存失败。",
                            "AssistantSaveValidator_15", SYSTEM_TYPE));
                    iterator.remove();
                    continue;
                }

                // 开启集团管控的类别，只能由根组织创建
                boolean notRootOrg = item.groupControl
                        && (null == view.rootOrgId || !view.rootOrgId.equals(orgId));
                if (notRootOrg) {
                    // getRootName may query the org service and bos_org to fill the root name used
                    // in the message.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "类别”%1$s“开启了集团管控，该类别下的辅助资料只能由“%2$s”组织创建。",
                                    "AssistantSaveValidator_16", SYSTEM_TYPE),
                            item.type.getString("number"), view.getRootName(item.viewId)));
                    iterator.remove();
                    continue;
                }

                // Records created by the category's own org are accepted here. Others are parked
                // in nextValidateEntities, and the category's create org is recorded per view so
                // that one subordinate lookup per view covers all of them.
                if (!item.createOrgId.equals(orgId)) {
                    item.nextValidateEntities.add(dataEntity);
                    viewOrgMap.computeIfAbsent(item.viewId, v -> new HashSet<>(16))
                            .add(item.createOrgId);
                }
            }

            // Dropping empty items keeps later stages from iterating categories that have no
            // records left.
            if (item.dataEntities.isEmpty()) {
                it.remove();
            }
        }
        // Deferred records are resolved after every item has been scanned, so viewOrgMap is
        // complete before any service call.
        orgCompensateVerification(typeItems, viewOrgMap);
    }

    /**
     * For each view, loads the subordinate orgs of the recorded category create orgs in one
     * service call. A deferred record is accepted only if its org is a subordinate of its
     * category's create org. Example: category create org 10 with subordinates [11, 12] accepts a
     * record of org 12 and rejects one of org 20.
     */
    private void orgCompensateVerification(List<TypeItem> typeItems, Map<Long, Set<Long>> viewOrgMap) {
        if (viewOrgMap.isEmpty() || typeItems.isEmpty()) { return; }
        for (Map.Entry<Long, Set<Long>> entry : viewOrgMap.entrySet()) {
            Long viewId = entry.getKey();
            Map<Long, List<Long>> subordinateOrgMap = OrgUnitServiceHelper.getAllSubordinateOrgMap(viewId,
                    new ArrayList<>(entry.getValue()), false);
            Iterator<TypeItem> it = typeItems.iterator();
            while (it.hasNext()) {
                TypeItem item = it.next();
                if (item.nextValidateEntities.isEmpty()) {
                    continue;
                }
                // Items of other views are skipped and handled when the outer loop reaches their
                // view.
                if (!item.viewId.equals(viewId)) {
                    continue;
                }

                List<Long> subOrgIds = subordinateOrgMap.get(item.createOrgId);
                // No subordinate list for the category's create org means every deferred record of
                // the item fails.
                boolean isEmpty = CollectionUtils.isEmpty(subOrgIds);

                Iterator<ExtendedDataEntity> iterator = item.nextValidateEntities.iterator();
                while (iterator.hasNext()) {
                    ExtendedDataEntity dataEntity = iterator.next();
                    // Each deferred entity is removed as it is visited, which empties
                    // nextValidateEntities, so an item is handled only once even though the outer
                    // loop walks every view.
                    iterator.remove();
                    DynamicObject data = dataEntity.getDataEntity();
                    Long orgId = (Long) data.getDynamicObject("createorg").getPkValue();
                    if (isEmpty || !subOrgIds.contains(orgId)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                "辅助资料的创建组织与类别的创建组织不相等，同时也不是类别创建组织的下级，保存失败。",
                                "AssistantSaveValidator_17", SYSTEM_TYPE));
                        // A rejected record is also removed from dataEntities, so the duplicate
                        // and parent stages skip it.
                        item.dataEntities.remove(dataEntity);
                    }
                }
                if (item.dataEntities.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * 保存中的数据重复性校验
     */
    private void repeatedDataVerification(List<TypeItem> typeItems) {
        // Duplicates within the batch are removed first, so the database comparison only sees the
        // one surviving record of each duplicate set.
        if (typeItems.isEmpty()) { return; }
        Iterator<TypeItem> iterator = typeItems.iterator();

        while (iterator.hasNext()) {
            TypeItem typeItem = iterator.next();
            // 只保存一条数据的不做处理
            if (typeItem.dataEntities.size() <= 1) {
                continue;
            }

            // The number check runs before the name check, and each check removes the records it
            // rejects, so a record already rejected for its number is not reported again for its
            // name.
            repeatedVerificationOnProp(typeItem, "number");

            if (!noValidateName) {
                repeatedVerificationOnProp(typeItem, "name");
            }

            if (typeItem.dataEntities.isEmpty()) {
                iterator.remove();
            }
        }

        // Items with a single record stay in the list and still reach the database check.
        if (!typeItems.isEmpty()) {
            repeatedVerificationFromDb(typeItems);
        }
    }

    /**
     * 从数据库里进行重复性校验，将需要新增的辅助资料批量收集，
     * 每个类别查出一组，在内存里进行比较，减少交互次数
     */
    private void repeatedVerificationFromDb(List<TypeItem> typeItems) {
        // One query covers all categories: it returns rows in any batch category whose number or
        // name matches a batch value, and the rows are then grouped by category in memory.
        QFilter[] filters = getAssistantFilter(typeItems);
        String selectFields = "id,number,name,enable,createorg.id,createorg.name,group.id,group.ctrlstrategy";
        DynamicObjectCollection collection = QueryServiceHelper.
                query(ASSISTANT_ENTITY, selectFields, filters);
        // No matching stored rows means there are no conflicts to report.
        if (CollectionUtils.isEmpty(collection)) { return; }
        Map<Long, List<DynamicObject>> dbTypeAssistantMap = collection.stream().
                collect(Collectors.groupingBy(e -> e.getLong(PROP_GROUP_ID)));
        Iterator<TypeItem> iterator = typeItems.iterator();
        while (iterator.hasNext()) {
            TypeItem typeItem = iterator.next();
            // Stored rows are matched to the item by category id.
            List<DynamicObject> assistants = dbTypeAssistantMap.get(typeItem.type.getLong("id"));
            if (CollectionUtils.isEmpty(assistants)) {
                continue;
            }
            // 数据库里的同类别同编码的数据，判断是否为当前正在进行新增或修改的数据，如果不是，进行错误提示
            dataRepeatedValidate(typeItem, assistants, "number");

            if (!noValidateName) {
                // 按名称分组，数据库同类别同名称的数据，判断是否为当前正在进行新增或修改的数据，如果不是，进行错误提示
                if (!typeItem.dataEntities.isEmpty()) {
                    dataRepeatedValidate(typeItem, assistants, "name");
                }
            }
            if (typeItem.dataEntities.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Groups the stored rows by the value of prop and flags each record whose value is already
     * stored for another record. A stored row with the record's own id counts as no conflict only
     * when it is the only match.
     */
    private void dataRepeatedValidate(TypeItem typeItem, List<DynamicObject> assistants, String prop) {
        Map<String, List<DynamicObject>> propDataMap = assistants.stream().
                collect(Collectors.groupingBy(e -> e.getString(prop)));
        // Under strategy "7", a value conflicts only with stored rows of the same create org;
        // under any other strategy, any stored row in the category conflicts.
        boolean isPrivateStrategy = "7".equals(typeItem.strategy);
        Iterator<ExtendedDataEntity> it = typeItem.dataEntities.iterator();

        while (it.hasNext()) {
            ExtendedDataEntity dataEntity = it.next();
            DynamicObject currData = dataEntity.getDataEntity();
            String propValue = currData.getString(prop);
            List<DynamicObject> dbAssistants = propDataMap.get(propValue);
            if (CollectionUtils.isEmpty(dbAssistants)) { continue; }
            Object pkValue = currData.getPkValue();
            Long orgId = currData.getLong(PROP_CREATE_ORG_ID);
            if (!isPrivateStrategy) {
                // Example: the stored rows with number A01 are [id 100]. A record with id 100
                // passes because it is the same data, while a new record or one with id 101 fails.
                // With two stored rows, the record fails even if one of them is itself.
                if (dbAssistants.size() <= 1
                        && Objects.equals(pkValue, dbAssistants.get(0).getLong("id"))) {
                    continue;
                }
                // The message names the create org of the first stored row.
                String orgName = dbAssistants.get(0).getString("createorg.name");
                addErrorMessage(dataEntity, String.format(getRepeatedTip(prop), propValue, orgName));
                it.remove();
                continue;
            }

            Map<Long, List<DynamicObject>> orgDataMap = dbAssistants.stream().
                    collect(Collectors.groupingBy(e -> e.getLong(PROP_CREATE_ORG_ID)));
            // Example: stored A01 rows exist for orgs 1 and 2. A record of org 3 passes, and a
            // record of org 1 with a different id fails.
            List<DynamicObject> dataList = orgDataMap.get(orgId);
            if (CollectionUtils.isEmpty(dataList)) { continue; }
            if (dataList.size() <= 1
                    && Objects.equals(pkValue, dataList.get(0).getLong("id"))) {
                continue;
            }
            // The record's own create org name is used, which equals the stored rows' org because
            // of the grouping above.
            String orgName = currData.getString("createorg.name");
            addErrorMessage(dataEntity, String.format(getRepeatedTip(prop), propValue, orgName));
            it.remove();
        }
    }

    /**
     * The returned pattern takes the value as %1$s and the org name as %2$s, so number A01 in org
     * X gives a message that names both.
     */
    private String getRepeatedTip(String prop) {
        if ("number".equals(prop)) {
            return ResManager.loadKDString("%1$s：组织“%2$s”存在相同编码的数据。",
                    "AssistantSaveValidator_0", SYSTEM_TYPE);
        }
        return ResManager.loadKDString(
                "%1$s：组织“%2$s”存在相同名称的数据，如需新增同名的数据，请开启单据参数：辅助资料名称允许重复（“单据参数”左树选择【基础服务云】-【企业建模】-【辅助资料】）。",
                "AssistantSaveValidator_23", SYSTEM_TYPE);
    }

    /**
     * Collects the category ids plus every record's number and, when names are validated, its
     * name. The array pairs the category filter with the number-or-name filter.
     */
    private QFilter[] getAssistantFilter(List<TypeItem> typeItems) {
        List<Long> groupIds = new ArrayList<>(typeItems.size());
        List<String> numbers = new ArrayList<>(10);
        List<String> names = new ArrayList<>(10);
        for (TypeItem item : typeItems) {
            groupIds.add((Long) item.type.getPkValue());
            item.dataEntities.forEach(e -> {
                DynamicObject data = e.getDataEntity();
                numbers.add(data.getString("number"));
                if (!noValidateName) {
                    names.add(data.getString("name"));
                }
            });
        }
        QFilter propFilter = new QFilter("number", "in", numbers);
        if (!noValidateName) {
            // Names are added as an alternative match so that rows sharing only a name are also
            // returned.
            propFilter.or("name", "in", names);
        }
        QFilter groupFilter = new QFilter(PROP_GROUP_ID, "in", groupIds);
        return new QFilter[]{groupFilter, propFilter};
    }

    /**
     * Groups the category's records by prop. For each value shared by several records, it keeps
     * the first one in batch order and flags the rest through addRepeatErrorMsg. Example: three
     * records with number A01 under a strategy other than "7" produce two errors. Under "7", with
     * two of them in org 1 and one in org 2, only the second org-1 record is flagged.
     */
    private void repeatedVerificationOnProp(TypeItem typeItem, String prop) {
        Map<String, List<ExtendedDataEntity>> groupMapByProp = typeItem.dataEntities.stream().
                collect(Collectors.groupingBy(i -> i.getDataEntity().getString(prop)));

        for (Map.Entry<String, List<ExtendedDataEntity>> entry : groupMapByProp.entrySet()) {
            List<ExtendedDataEntity> values = entry.getValue();
            // 数量为1说明没有重复数据，跳过即可
            if (values.size() == 1) { continue; }
            if (!("7".equals(typeItem.strategy))) {
                String orgName = values.get(0).getDataEntity().getString("createorg.name");
                addRepeatErrorMsg(typeItem, prop, entry.getKey(), values, orgName);
                continue;
            }
            Map<Long, List<ExtendedDataEntity>> orgEntityMap = values.stream().
                    collect(Collectors.groupingBy(i -> i.getDataEntity().getLong("createorg.id")));
            for (List<ExtendedDataEntity> repeatedValues : orgEntityMap.values()) {
                if (repeatedValues.size() <= 1) {
                    continue;
                }
                String orgName = repeatedValues.get(0).getDataEntity().getString("createorg.name");
                addRepeatErrorMsg(typeItem, prop, entry.getKey(), repeatedValues, orgName);
            }
        }
    }

    /**
     * Removes the first entry from values, which is the record kept. It then reports each
     * remaining record and removes it from both values and typeItem.dataEntities. Callers pass
     * lists with more than one entity, since the first next() is unconditional.
     */
    private void addRepeatErrorMsg(TypeItem typeItem, String prop, String propValue, List<ExtendedDataEntity> values,
                                   String orgName) {
        Iterator<ExtendedDataEntity> iterator = values.iterator();
        // 跳过第一条数据
        iterator.next();
        // 从待校验里移除第一条
        iterator.remove();
        String tip = getRepeatedTip(prop);
        while (iterator.hasNext()) {
            ExtendedDataEntity dataEntity = iterator.next();
            addErrorMessage(dataEntity, String.format(tip, propValue, orgName));
            iterator.remove();
            typeItem.dataEntities.remove(dataEntity);
        }
    }

    /**
     * 上级资料的正确性校验
     */
    private void parentCorrectnessVerification(List<TypeItem> typeItems) {
        // Updated records are collected separately and only checked against stored parents, while
        // new records are built into trees.
        Set<ExtendedDataEntity> modifyDataColl = new HashSet<>(16);
        List<TreeNode> newDataList = new ArrayList<>(10);
        if (typeItems.isEmpty()) { return; }

        // Must run before getTreeNodes, because getParentNums reads dataEntities, which
        // getTreeNodes drains.
        Map<Long, Map<String, Set<Long>>> parentDataMap = getParentInfoFromDb(typeItems);

        Iterator<TypeItem> iterator = typeItems.iterator();
        while (iterator.hasNext()) {
            TypeItem typeItem = iterator.next();
            List<TreeNode> treeNodes = getTreeNodes(typeItem, modifyDataColl);
            // Create-org consistency across a tree is checked for every strategy except "5".
            if (!"5".equals(typeItem.strategy)) {
                orgConsistencyVerification(treeNodes, typeItem);
            }
            if (!treeNodes.isEmpty()) {
                // Only roots whose parent lies outside the batch need a stored-parent check; their
                // descendants are covered by the cascade below. Roots without a parent are left
                // out.
                newDataList.addAll(treeNodes.stream()
                        .filter(node -> null != node.parent)
                        .collect(Collectors.toList()));
            }
            // Each item is removed once processed, so typeItems is empty when this stage ends.
            iterator.remove();
        }

        for (TreeNode node : newDataList) {
            if (null == node.parent) { continue; }
            // When the stored-parent check fails, the root already has its message, and each
            // descendant then gets the cascade message.
            if (parentCorrectnessVerification(node.parent, node.curr, parentDataMap)) {
                continue;
            }
            // 子资料的错误处理
            addErrorMessage(node.children);
        }

        // Updated records are checked against their stored parent. The boolean result is not
        // needed because the method records its own error.
        for (ExtendedDataEntity entity : modifyDataColl) {
            DynamicObject parent = entity.getDataEntity().getDynamicObject("parent");
            if (null != parent) {
                parentCorrectnessVerification(parent, entity, parentDataMap);
            }
        }
    }

    /**
     * parentDataMap maps category id to parent number to the create orgs of stored rows with that
     * number. A record passes when its own create org has a stored row with that number; otherwise
     * the result depends on the parent's create org and the category strategy.
     */
    private boolean parentCorrectnessVerification(DynamicObject parent, ExtendedDataEntity entity,
                                                  Map<Long, Map<String, Set<Long>>> parentDataMap) {
        DynamicObject curr = entity.getDataEntity();
        DynamicObject group = curr.getDynamicObject(PROP_GROUP);
        DynamicObject createOrg = curr.getDynamicObject("createorg");
        // 辅助资料类别对应的上级资料编码与创建组织
        Map<String, Set<Long>> num2OrgMap = parentDataMap.get(group.getPkValue());

        String orgNumber = createOrg.getString("number");
        String parentNumber = parent.getString("number");

        // No stored row with this parent number in the category is treated as missing data or
        // missing access.
        if (CollectionUtils.isEmpty(num2OrgMap)
                || CollectionUtils.isEmpty(num2OrgMap.get(parentNumber))) {
            String tip = ResManager.loadKDString(
                    "保存失败，组织“%1$s”没有上级资料“%2$s”的使用权，或者数据不存在。",
                    "AssistantSaveValidator_6", SYSTEM_TYPE);
            addErrorMessage(entity, String.format(tip, orgNumber, parentNumber));
            return false;
        }

        Set<Long> orgIds = num2OrgMap.get(parentNumber);
        Long createOrgId = (Long) createOrg.getPkValue();
        // 包含组织，没问题
        if (orgIds.contains(createOrgId)) {
            return true;
        }
        DynamicObject parentCreateOrg = parent.getDynamicObject("createorg");
        if (null == parentCreateOrg) {
            String tip = ResManager.loadKDString("上级辅助资料创建组织不存在。",
                    "AssistantSaveValidator_5", SYSTEM_TYPE);
            addErrorMessage(entity, String.format(tip, orgNumber, parentNumber));
            return false;
        }
        String strategy = group.getString("ctrlstrategy");
        if ("5".equals(strategy)) {
            // 集团共享，上级组织可以只有一个集团
            return true;
        }
        // Example: stored rows for number P1 exist only for org 1, the record's org is 2 and the
        // parent's create org is 1. For any strategy other than "5", the next check fails because
        // orgIds contains 1.
        Long parentCreateOrgId = (Long) parentCreateOrg.getPkValue();
        // 上级资料存在于其创建组织下或组织隔离的，当前组织没有上级资料的使用权
        if (orgIds.contains(parentCreateOrgId) || "7".equals(strategy)) {
            String tip = ResManager.loadKDString(
                    "保存失败，组织“%1$s”没有上级资料“%2$s”的使用权，或者数据不存在。",
                    "AssistantSaveValidator_6", SYSTEM_TYPE);
            addErrorMessage(entity, String.format(tip, orgNumber, parentNumber));
            return false;
        }
        if ("6".equals(strategy)) {
            String tip = ResManager.loadKDString(
                    "保存失败，组织“%1$s”不是上级辅助资料”%2$s“的创建组织，资料创建组织范围内共享下，所有层级资料的创建组织需要一致。",
                    "AssistantSaveValidator_1", SYSTEM_TYPE);
            addErrorMessage(entity, String.format(tip, orgNumber, parentNumber));
            return false;
        }
        // Reached only when the parent's create org has no stored row with that number and the
        // strategy is not "5", "6" or "7".
        return true;
    }

    /**
     * 从数据库里批量获取上级资料和创建组织的对应关系
     */
    private Map<Long, Map<String, Set<Long>>> getParentInfoFromDb(List<TypeItem> typeItems) {
        // A set removes duplicate parent numbers, since many records can share one parent.
        Set<String> parentNumbers = new HashSet<>(16);
        List<Long> groupIds = new ArrayList<>(typeItems.size());
        typeItems.forEach(e -> {
            groupIds.add(e.type.getLong("id"));
            parentNumbers.addAll(e.getParentNums());
        });
        QFilter[] filters = new QFilter[]{new QFilter(PROP_GROUP, "in", groupIds),
                new QFilter("number", "in", parentNumbers)};

        // 记录类别对应的辅助资料集合，方便进行比较
        Map<Long, Map<String, Set<Long>>> parentDataMap = new HashMap<>(16);
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), ASSISTANT_ENTITY,
                "group, number, createorg", filters)) {
            // The same number can appear under several create orgs in one category, which is why
            // the org ids are kept in a set.
            ds.forEach(r -> parentDataMap.computeIfAbsent(r.getLong(PROP_GROUP), k -> new HashMap<>(16))
                    .computeIfAbsent(r.getString("number"), k -> new HashSet<>(16))
                    .add(r.getLong("createorg")));
        }
        return parentDataMap;
    }

    /**
     * 同一组织保存的数据，在非集团共享的策略下，他们的创建组织应该一致
     */
    private void orgConsistencyVerification(List<TreeNode> treeNodes, TypeItem typeItem) {
        if (CollectionUtils.isEmpty(treeNodes)) { return; }
        Iterator<TreeNode> iterator = treeNodes.iterator();

        while (iterator.hasNext()) {
            TreeNode top = iterator.next();
            // The reference org for a tree is the create org of the root's parent when there is
            // one, and otherwise the root's own create org. A root without a parent therefore
            // never fails its own comparison.
            DynamicObject orgConsistencyData = null == top.parent ? top.curr.getDataEntity() : top.parent;
            // 获取创建组织
            Long orgId = BaseDataCommonService.getLongPropertyFromDynamicObject(orgConsistencyData, "createorg");

            // 进行一致性校验
            orgConsistencyVerification(top, orgId, typeItem, iterator);
        }
    }

    /**
     * 校验创建组织是否和顶层数据一致，如果不一致记录错误并结束校验
     */
    private void orgConsistencyVerification(TreeNode node, Long orgId, TypeItem typeItem, Iterator<TreeNode> iterator) {
        // Walks a tree depth first, comparing each node's create org with the reference org. A
        // mismatch reports the node, cascades an error to all its descendants, and removes the
        // node from its list through the caller's iterator, so a removed root is not checked
        // against the database later.
        Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(node.curr.getDataEntity(), "createorg");
        if (!Objects.equals(orgId, createOrgId)) {
            // node.parent is non-null here: a root with no parent compares against its own org,
            // and every child carries its in-batch parent object.
            addErrorMessage(node, typeItem);
            addErrorMessage(node.children, typeItem);
            iterator.remove();
            return;
        }
        if (CollectionUtils.isEmpty(node.children)) { return; }
        Iterator<TreeNode> it = node.children.iterator();
        while (it.hasNext()) {
            TreeNode child = it.next();
            orgConsistencyVerification(child, orgId, typeItem, it);
        }
    }

    private void addErrorMessage(TreeNode node, TypeItem typeItem) {
        // The message wording depends on the node strategy: "6" gets one text and every other
        // value gets another.
        typeItem.dataEntities.remove(node.curr);
        DynamicObject curr = node.curr.getDataEntity();
        String orgNumber = curr.getDynamicObject("createorg").getString("number");
        String parentNumber = node.parent.getString("number");
        // 限定创建组织下
        if ("6".equals(node.strategy)) {
            String tip = String.format(ResManager.loadKDString(
                    "保存失败，组织“%1$s”不是上级辅助资料”%2$s“的创建组织，资料创建组织范围内共享下，所有层级资料的创建组织需要一致。",
                    "AssistantSaveValidator_1", SYSTEM_TYPE), orgNumber, parentNumber);
            addErrorMessage(node.curr, tip);
            return;
        }
        String tip = String.format(ResManager.loadKDString(
                        "保存失败，组织“%1$s”不是上级辅助资料”%2$s“的创建组织，私有策略下，所有层级资料的创建组织需要一致。",
                        "AssistantSaveValidator_4", SYSTEM_TYPE),
                orgNumber, parentNumber);
        addErrorMessage(node.curr, tip);
    }

    /**
     * Recursively reports every descendant with the cascade message and removes each one from
     * dataEntities.
     */
    private void addErrorMessage(List<TreeNode> nodes, TypeItem typeItem) {
        if (CollectionUtils.isEmpty(nodes)) { return; }
        for (TreeNode node : nodes) {
            typeItem.dataEntities.remove(node.curr);
            addErrorMessage(node.curr, ResManager.loadKDString("上级资料新增失败，" +
                    "对应的下级资料也不能新增。", "AssistantSaveValidator_18", SYSTEM_TYPE));
            addErrorMessage(node.children, typeItem);
        }
    }

    /**
     * Variant without a TypeItem, used after the stored-parent check, when the items have already
     * been removed.
     */
    private void addErrorMessage(List<TreeNode> nodes) {
        if (CollectionUtils.isEmpty(nodes)) { return; }
        for (TreeNode node : nodes) {
            addErrorMessage(node.curr, ResManager.loadKDString("上级资料新增失败，" +
                    "对应的下级资料也不能新增。", "AssistantSaveValidator_18", SYSTEM_TYPE));
            addErrorMessage(node.children);
        }
    }

    /**
     * 将保存的数据组装成树形结构，方便后续校验
     */
    private List<TreeNode> getTreeNodes(TypeItem typeItem, Set<ExtendedDataEntity> modifyDataColl) {
        // entityMap lets a new record's parent object be resolved to the batch entity that carries
        // that same data object, which links the two nodes.
        Map<ExtendedDataEntity, TreeNode> nodeMap = new HashMap<>(16);
        Map<DynamicObject, ExtendedDataEntity> entityMap = new HashMap<>(16);
        typeItem.dataEntities.forEach(e -> entityMap.put(e.getDataEntity(), e));

        Iterator<ExtendedDataEntity> iterator = typeItem.dataEntities.iterator();
        while (iterator.hasNext()) {
            ExtendedDataEntity dataEntity = iterator.next();
            DynamicObject currData = dataEntity.getDataEntity();
            // Updated records go to modifyDataColl and are kept out of the trees. Every record is
            // removed from dataEntities, which drains it.
            if (currData.getDataEntityState().getFromDatabase()) {
                modifyDataColl.add(dataEntity);
            } else {
                DynamicObject parent = currData.getDynamicObject("parent");
                nodeMap.put(dataEntity, new TreeNode(dataEntity, parent, typeItem.strategy));
            }
            iterator.remove();
        }

        List<TreeNode> nodes = new ArrayList<>(10);
        // A node whose parent is not a new record in this batch, or that has no parent, becomes a
        // root. Because nodeMap is a HashMap, roots come back in no fixed order.
        for (TreeNode node : nodeMap.values()) {
            ExtendedDataEntity parent = entityMap.get(node.parent);
            TreeNode parentNode = nodeMap.get(parent);
            if (null != parentNode) {
                parentNode.add(node);
                continue;
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Bucket of records sharing one category. It caches the category's control view id, create org
     * id, strategy and group-control flag, all read once at construction.
     */
    private static class TypeItem {
        /**
         * 辅助资料类别，资料关联视图控制视图编码、类别的创建组织、共享策略
         */
        private DynamicObject type;
        private Long viewId;
        private Long createOrgId;
        private String strategy;
        private boolean groupControl;

        /**
         * 待校验资料
         */
        private LinkedHashSet<ExtendedDataEntity> dataEntities = new LinkedHashSet<>(16);
        /**
         * 用于暂时存储待校验的关系
         */
        private List<ExtendedDataEntity> nextValidateEntities = new ArrayList<>(10);

        /**
         * Assumes the category's ctrlview and createorg are set, which mustInputVerification
         * checks before any TypeItem is built.
         */
        private TypeItem(DynamicObject type, ExtendedDataEntity dataEntity) {
            this.type = type;
            this.viewId = (Long) type.getDynamicObject("ctrlview").getPkValue();
            this.groupControl = type.getBoolean("isgroupcontrol");
            this.createOrgId = (Long) type.getDynamicObject("createorg").getPkValue();
            this.strategy = type.getString("ctrlstrategy");
        }

        /**
         * Returns one number per record that has a parent; duplicates are kept here and removed by
         * the caller's set.
         */
        private Collection<String> getParentNums() {
            List<String> parentNums = new ArrayList<>(dataEntities.size());
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                DynamicObject parent = data.getDynamicObject("parent");
                if (null != parent) { parentNums.add(parent.getString("number")); }
            }
            return parentNums;
        }
    }

    /**
     * A new record together with its parent object and the category strategy. getTreeNodes
     * attaches the children, and the children list stays null for leaves.
     */
    private static class TreeNode {
        /**
         * 属于同一个上级的数据子数据，存入TreeNode里
         */
        private ExtendedDataEntity curr;
        private String strategy;
        private DynamicObject parent;
        private List<TreeNode> children;

        private TreeNode(ExtendedDataEntity curr, DynamicObject parent, String strategy) {
            this.curr = curr;
            this.parent = parent;
            this.strategy = strategy;
        }

        /**
         * 将子TreeNode添加到当前TreeNode里
         */
        private void add(TreeNode node) {
            // The list is created lazily, so callers treat a null children list as no children.
            if (null == children) { children = new ArrayList<>(10); }
            children.add(node);
        }
    }

    /**
     * Per control view, holds the batch create orgs found in it, the subset that is frozen or
     * disabled, and the root when the root is one of those orgs.
     */
    private static class View {

        /**
         * 缓存控制视图根组织
         */
        private Long rootOrgId;
        private String rootName;

        /**
         * 缓存控制视图的所有组织
         */
        private Set<Long> orgIds = new HashSet<>(16);

        /**
         * 缓存控制视图的禁用组织
         */
        private Set<Long> disableOrgIds = new HashSet<>(16);

        private static Map<Long, View> getView(Set<Object> orgIds, Set<Object> viewIds) {
            QFilter[] filters = new QFilter[]{new QFilter("org", "in", orgIds),
                    new QFilter("view", "in", viewIds)};
            Map<Long, View> viewMap = new HashMap<>(16);
            try (
                    DataSet ds = ORM.create().queryDataSet(View.class.getName(),
                            "bos_org_structure",
                            "view, parent, org, org.enable, isfreeze",
                            filters)) {
                for (Row row : ds) {
                    // Rows are bos_org_structure entries. An org counts as disabled when its row
                    // is frozen or the org itself is not enabled.
                    View view = viewMap.computeIfAbsent(row.getLong("view"), v -> new View());
                    Long orgId = row.getLong("org");
                    view.orgIds.add(orgId);
                    if (row.getBoolean("isfreeze") || !row.getBoolean("org.enable")) {
                        view.disableOrgIds.add(orgId);
                    }
                    Long parentId = row.getLong("parent");
                    // A row with no parent (null or 0) marks the view's root org.
                    if (null == parentId || 0L == parentId) {
                        view.rootOrgId = orgId;
                    }
                }
            }
            return viewMap;
        }

        /**
         * Falls back to the org service when the root was not among the loaded rows, then looks up
         * and caches the root's name. An empty string is cached when the name cannot be found, so
         * later calls skip the queries.
         */
        private String getRootName(Long viewId) {
            if (null != rootName) { return rootName; }
            if (null == rootOrgId) {
                Map<Long, Long> viewOrgMap = OrgUnitServiceHelper
                        .getRootOrgId(new ArrayList<>(Collections.singleton(viewId)));
                if (!CollectionUtils.isEmpty(viewOrgMap) && viewOrgMap.containsKey(viewId)) {
                    rootOrgId = viewOrgMap.get(viewId);
                }
            }
            if (null == rootOrgId) {
                rootName = "";
                return rootName;
            }
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", rootOrgId)};
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", filters);
            rootName = null != org ? org.getString("name") : "";
            return rootName;
        }
    }

    /**
     * Stored create org, enable flag and category of an updated record, used to detect changes
     * that are not allowed.
     */
    private static class DisableModifyProp {
        private Long orgId;
        private boolean enable;
        private Long groupId;

        private DisableModifyProp(Long orgId, boolean enable, Long groupId) {
            this.orgId = orgId;
            this.enable = enable;
            this.groupId = groupId;
        }
    }
}
