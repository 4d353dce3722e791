/**
 * Stand-in for the platform's kd.bos.algo.DataSet: rows read once, front to back (hasNext/next or
 * forEach), with limit, groupBy and leftJoin making new data sets.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet limit(int start, int count);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet leftJoin(DataSet right);

    @Override
    void close();
}
