/*
 * Stand-in for the host platform's SDK: a query condition on an entity's properties. or and and
 * change and return this filter; each joins what the filter held before with the other filter,
 * keeping both groupings.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    /**
     * @param cp "=" or "in"; an "in" value is a collection or an array
     */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    /**
     * The condition as SQL; column gives the column of a (dotted) property and params takes the
     * values in order. An "in" over no values matches nothing.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql;
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            params.addAll(values);
            sql = values.isEmpty() ? "1 = 0"
                    : column.apply(property) + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        } else {
            params.add(value);
            sql = column.apply(property) + " = ?";
        }
        for (Object[] nest : nests) {
            sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(column, params) + ")";
        }
        return sql;
    }
}
