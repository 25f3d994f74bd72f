/*
 * Stand-in for the host platform: runs an operation on an entity over a batch as the host does.
 * It creates the plug-ins registered for the operation in the entity's metadata, fires
 * onPreparePropertys, takes the given objects (save, submit) or loads the stored data by pk,
 * fires onAddValidators, runs each validator over the whole batch with one shared result, and
 * lets the data with no error go on: beforeExecuteOperationTransaction, the operation's own work,
 * then afterExecuteOperationTransaction.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResults;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Operation {

    /**
     * Whether the operation takes records (save, submit) rather than pks.
     */
    public static boolean takesRecords(String operation) {
        return "save".equals(operation) || "submit".equals(operation);
    }

    /**
     * Runs the operation over the records or pks in input; gives each data its messages, empty for
     * the data that went through.
     */
    public static Map<DynamicObject, List<String>> execute(String entity, String operation, List<?> input,
            OperateOption option) throws ReflectiveOperationException {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (!type.getOperations().containsKey(operation)) {
            throw new IllegalArgumentException(entity + " has no operation " + operation);
        }
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : type.getOperations().get(operation)) {
            plugIns.add((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance());
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));

        List<DynamicObject> data = new ArrayList<>();
        for (Object item : input) {
            DynamicObject obj = takesRecords(operation) ? (DynamicObject) item : BusinessDataServiceHelper.loadSingle(item, entity);
            if (obj != null) {
                data.add(obj);
            }
        }
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[data.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(data.get(i), i);
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));
        ValidateContext context = new ValidateContext();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.initialize(dataEntities, context, option);
            validator.validate();
        }

        ValidateResults results = context.getValidateResults();
        Map<DynamicObject, List<String>> result = new LinkedHashMap<>();
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            List<String> messages = results.getMessages(i);
            result.put(data.get(i), messages);
            if (messages.isEmpty()) {
                passed.add(data.get(i));
            }
        }
        if (!passed.isEmpty()) {
            plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs()));
            work(type, operation, passed);
            plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs()));
        }
        return result;
    }

    /**
     * The operation's own work: save and submit write the rows, delete removes them, enable and
     * disable set the enable field.
     */
    private static void work(MainEntityType type, String operation, List<DynamicObject> passed) {
        String table = type.getTable();
        String idColumn = type.getField("id").getAlias();
        for (DynamicObject obj : passed) {
            if (takesRecords(operation)) {
                write(type, obj);
            } else if ("delete".equals(operation)) {
                DB.execute("DELETE FROM " + table + " WHERE " + idColumn + " = ?", obj.getPkValue());
            } else {
                DB.execute("UPDATE " + table + " SET " + type.getField("enable").getAlias() + " = ? WHERE " + idColumn + " = ?",
                        "enable".equals(operation), obj.getPkValue());
            }
        }
    }

    /**
     * Updates the stored row of a loaded object, or inserts a new one and gives it the next pk.
     */
    private static void write(MainEntityType type, DynamicObject obj) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty field : type.getAllFields().values()) {
            if (!"id".equals(field.getName())) {
                Object value = obj.get(field.getName());
                columns.add(field.getAlias());
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        String idColumn = type.getField("id").getAlias();
        if (obj.getDataEntityState().getFromDatabase()) {
            values.add(obj.getPkValue());
            DB.execute("UPDATE " + type.getTable() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + idColumn + " = ?",
                    values.toArray());
            return;
        }
        try (DataSet ds = DB.query("SELECT COALESCE(MAX(" + idColumn + "), 0) + 1 AS id FROM " + type.getTable())) {
            obj.set("id", ds.iterator().next().getLong("id"));
        }
        columns.add(idColumn);
        values.add(obj.getPkValue());
        DB.execute("INSERT INTO " + type.getTable() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        obj.getDataEntityState().setFromDatabase(true);
    }
}
