/*
 * Stand-in for the host platform: the store's tables, made from the entities' metadata, and its
 * seeding from plain SQL files.
 */
package kd.bos.host;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;

import org.h2.tools.RunScript;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

public class Store {

    /**
     * Drops everything stored and creates each entity's table, empty.
     */
    public static void reset() {
        DB.execute("DROP ALL OBJECTS");
        for (MainEntityType type : EntityMetadataCache.getAll()) {
            StringJoiner columns = new StringJoiner(", ");
            for (IDataEntityProperty property : type.getAllFields().values()) {
                FieldProp field = (FieldProp) property;
                columns.add(field.getAlias() + " " + sqlType(field) + ("id".equals(field.getName()) ? " PRIMARY KEY" : ""));
            }
            DB.execute("CREATE TABLE " + type.getTable() + " (" + columns + ")");
        }
    }

    public static void seed(Path file) throws Exception {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            RunScript.execute(DB.getConnection(), reader);
        }
    }

    private static String sqlType(FieldProp field) {
        String type = field.getRefEntity() == null ? field.getType()
                : EntityMetadataCache.getDataEntityType(field.getRefEntity()).getField("id").getType();
        switch (type) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "boolean":
                return "BOOLEAN";
            default:
                return "VARCHAR(255)";
        }
    }
}
