/*
 * Stand-in for the host platform's SDK: the messages of one operation's validators, by the place of
 * each data in the batch.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ValidateResults {

    private final Map<Integer, List<String>> messages = new TreeMap<>();

    public void addMessage(int dataEntityIndex, String message) {
        messages.computeIfAbsent(dataEntityIndex, k -> new ArrayList<>()).add(message);
    }

    /**
     * The messages of one data, empty when it has none.
     */
    public List<String> getMessages(int dataEntityIndex) {
        return messages.getOrDefault(dataEntityIndex, new ArrayList<>());
    }

    /**
     * The places of the data that have failed so far.
     */
    public HashSet<Integer> getErrorDataIndexs() {
        return new HashSet<>(messages.keySet());
    }
}
