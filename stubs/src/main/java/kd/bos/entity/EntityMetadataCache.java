/*
 * Stand-in for the host platform's SDK: the entities' metadata, read once from entities.meta (the
 * project's entities) and host-entities.meta (the host's own) on the class path. Each line of those
 * files is one of:
 *   entity|number|table|display name|long-number delimiter (trees only)
 *   field|key|column|long, int, string, boolean or the referenced entity|display name
 *   op|operation|plug-in class, plug-in class...
 * and belongs to the entity line above it.
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;

public class EntityMetadataCache {

    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String number) {
        getAll();
        MainEntityType type = types.get(number);
        if (type == null) {
            throw new IllegalArgumentException("No entity " + number);
        }
        return type;
    }

    public static synchronized Collection<MainEntityType> getAll() {
        if (types == null) {
            types = new LinkedHashMap<>();
            read("entities.meta");
            read("host-entities.meta");
        }
        return types.values();
    }

    private static void read(String resource) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            MainEntityType type = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] parts = line.split("\\|");
                if ("entity".equals(parts[0])) {
                    type = new MainEntityType(parts[1], parts[2], parts[3], parts.length > 4 ? parts[4] : null);
                    types.put(parts[1], type);
                } else if ("field".equals(parts[0])) {
                    type.getAllFields().put(parts[1], new FieldProp(parts[1], parts[2], parts[3], parts[4]));
                } else if ("op".equals(parts[0])) {
                    type.getOperations().put(parts[1], Arrays.asList(parts[2].split(",\\s*")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
