/*
 * Stand-in for the host platform's SDK: one row of a DataSet, keyed by the requested fields or
 * the column labels, ignoring case.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Null for NULL.
     */
    public Long getLong(String key) {
        Object value = values.get(key);
        return value == null ? null : ((Number) value).longValue();
    }

    /**
     * False for NULL.
     */
    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
