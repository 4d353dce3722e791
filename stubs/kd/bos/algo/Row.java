/** Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet, read by field name or index. */
package kd.bos.algo;

import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Date getDate(String field);
}
