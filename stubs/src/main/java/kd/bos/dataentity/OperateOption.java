/*
 * Stand-in for the host platform's SDK: the options of an operation, with the variables that a form
 * sets (for example useorgid, the org the form works in).
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /**
     * Null when the variable is not set.
     */
    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
