/** Stand-in for the platform's kd.bos.algo.GroupbyDataSet: groupBy(fields).count(name).finish(). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import stub.StoreDataSet;

public class GroupbyDataSet {
    private final StoreDataSet source;
    private final String[] fields;
    private final List<String> counts = new ArrayList<>();

    public GroupbyDataSet(StoreDataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet count(String alias) {
        counts.add(alias);
        return this;
    }

    public DataSet finish() {
        return source.group(fields, counts);
    }
}
