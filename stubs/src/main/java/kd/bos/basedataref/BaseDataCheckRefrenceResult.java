/*
 * Stand-in for the host platform's SDK: the reference check's result for one pk.
 */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final BaseDataRefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return refenceKey != null;
    }

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }
}
