/*
 * Stand-in for the host platform's SDK: queries an entity's stored rows through its metadata. A
 * dotted property ("createorg.name") joins the referenced entity's table; a reference field alone
 * gives its pk.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class ORM {

    private MainEntityType type;
    private final Map<String, String> joinAliases = new HashMap<>();
    private final StringBuilder joins = new StringBuilder();

    public static ORM create() {
        return new ORM();
    }

    /**
     * The rows of entityName that match every filter, each keyed by the requested field strings.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        // algoKey is ignored in this stub, unlike the platform's ORM, which uses it as the key of
        // the DataSet it returns.
        type = EntityMetadataCache.getDataEntityType(entityName);
        joinAliases.clear();
        joins.setLength(0);
        StringJoiner select = new StringJoiner(", ");
        for (String field : selectFields.split(",")) {
            select.add(column(field) + " AS \"" + field.trim() + "\"");
        }
        List<Object> params = new ArrayList<>();
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        for (QFilter filter : filters) {
            where.add("(" + filter.toSql(this::column, params) + ")");
        }
        return DB.query("SELECT " + select + " FROM " + type.getTable() + " t0" + joins + where, params.toArray());
    }

    private String column(String property) {
        String[] keys = property.trim().split("\\.");
        MainEntityType current = type;
        String alias = "t0";
        String path = "";
        for (int i = 0; i < keys.length - 1; i++) {
            FieldProp ref = field(current, keys[i]);
            MainEntityType refType = EntityMetadataCache.getDataEntityType(ref.getRefEntity());
            path += keys[i] + ".";
            String refAlias = joinAliases.get(path);
            if (refAlias == null) {
                refAlias = "t" + (joinAliases.size() + 1);
                joinAliases.put(path, refAlias);
                joins.append(" LEFT JOIN ").append(refType.getTable()).append(' ').append(refAlias).append(" ON ")
                        .append(refAlias).append('.').append(refType.getField("id").getAlias())
                        .append(" = ").append(alias).append('.').append(ref.getAlias());
            }
            alias = refAlias;
            current = refType;
        }
        return alias + "." + field(current, keys[keys.length - 1]).getAlias();
    }

    private static FieldProp field(MainEntityType type, String key) {
        FieldProp field = type.getField(key);
        if (field == null) {
            throw new IllegalArgumentException("No field " + key + " in " + type.getName());
        }
        return field;
    }
}
