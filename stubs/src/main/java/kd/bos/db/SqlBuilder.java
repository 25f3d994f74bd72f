/*
 * Stand-in for the host platform's SDK: builds raw SQL with its parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /**
     * Appends a part, joined to the previous one with a space.
     */
    public SqlBuilder append(String part) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(part);
        return this;
    }

    /**
     * Appends "column in (?, ...)" with one parameter for each value.
     */
    public SqlBuilder appendIn(String column, Object[] values) {
        params.addAll(Arrays.asList(values));
        return append(column + " in (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")");
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
