/*
 * Stand-in for the host platform: the start. It makes the store, runs the seed files, sets the
 * current user and the option's variables, runs one operation on one entity, and prints each
 * data's messages, or that it went through and what the operation did with it.
 *
 *   Main [--seed FILE]... [--user ID] [--option NAME=VALUE]... OPERATION ENTITY ARG...
 *
 * ARG is a pk (delete, enable, disable) or a record (save, submit): field=value pairs joined by
 * ';'. A reference field takes the referenced pk, or #N for the batch's N-th record; id=N updates
 * the stored row N; an empty value is null.
 */
package kd.bos.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class Main {

    private static final Map<String, String> DONE = Map.of("save", "saved", "submit", "submitted",
            "delete", "deleted", "enable", "enabled", "disable", "disabled");

    public static void main(String[] args) throws Exception {
        Store.reset();
        OperateOption option = OperateOption.create();
        int i = 0;
        for (; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
            String value = args[i + 1];
            if ("--seed".equals(args[i])) {
                Store.seed(Path.of(value));
            } else if ("--user".equals(args[i])) {
                PermissionServiceHelper.setCurrentUserId(Long.parseLong(value));
            } else if ("--option".equals(args[i])) {
                option.setVariableValue(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
            } else {
                throw new IllegalArgumentException("Unknown " + args[i]);
            }
        }
        if (args.length < i + 2) {
            System.err.println("Main [--seed FILE]... [--user ID] [--option NAME=VALUE]... OPERATION ENTITY ARG...");
            System.exit(2);
        }
        String operation = args[i];
        int n = 0;
        for (Map.Entry<DynamicObject, List<String>> entry : run(operation, args[i + 1],
                Arrays.asList(args).subList(i + 2, args.length), option).entrySet()) {
            DynamicObject data = entry.getKey();
            System.out.println("#" + ++n + " " + data.getString("number") + " (id " + data.getPkValue() + "): "
                    + (entry.getValue().isEmpty() ? "went through, " + DONE.get(operation) : "failed"));
            entry.getValue().forEach(message -> System.out.println("    " + message));
        }
    }

    /**
     * Runs the operation on the records or pks that args give; each data to its messages, empty for
     * the data that went through.
     */
    public static Map<DynamicObject, List<String>> run(String operation, String entity, List<String> args,
            OperateOption option) throws ReflectiveOperationException {
        List<Object> input = new ArrayList<>();
        for (String arg : args) {
            input.add(Operation.takesRecords(operation) ? record(entity, arg, input) : Long.valueOf(arg));
        }
        return Operation.execute(entity, operation, input, option);
    }

    /**
     * A record of entity from field=value pairs joined by ';'; batch holds the earlier records.
     */
    private static DynamicObject record(String entity, String pairs, List<?> batch) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : pairs.split(";")) {
            values.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1));
        }
        String id = values.remove("id");
        DynamicObject obj = id == null ? new DynamicObject(type) : BusinessDataServiceHelper.loadSingle(Long.valueOf(id), entity);
        values.forEach((key, text) -> obj.set(key, value(type.getField(key), text, batch)));
        return obj;
    }

    private static Object value(FieldProp field, String text, List<?> batch) {
        if (text.isEmpty()) {
            return null;
        }
        switch (field.getType()) {
            case "long":
                return Long.valueOf(text);
            case "int":
                return Integer.valueOf(text);
            case "boolean":
                return Boolean.valueOf(text);
            case "string":
                return text;
            default:
                return text.startsWith("#") ? batch.get(Integer.parseInt(text.substring(1)) - 1)
                        : BusinessDataServiceHelper.loadSingle(text, field.getRefEntity());
        }
    }
}
