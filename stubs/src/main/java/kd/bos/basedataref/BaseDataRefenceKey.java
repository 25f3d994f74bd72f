/*
 * Stand-in for the host platform's SDK: where a reference was found, as an entity and the column of
 * its reference field.
 */
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;
    private final String refCol;

    public BaseDataRefenceKey(String refEntityKey, String refCol) {
        this.refEntityKey = refEntityKey;
        this.refCol = refCol;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefCol() {
        return refCol;
    }
}
