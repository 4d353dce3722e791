/** Stand-in for the platform's kd.bos.algo.JoinDataSet: leftJoin(right).on(l, r).select(left, right).finish(). */
package kd.bos.algo;

import stub.StoreDataSet;

public class JoinDataSet {
    private final StoreDataSet left;
    private final StoreDataSet right;
    private String leftField;
    private String rightField;
    private String[] leftFields;
    private String[] rightFields;

    public JoinDataSet(StoreDataSet left, StoreDataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        return left.leftJoin(right, leftField, rightField, leftFields, rightFields);
    }
}
