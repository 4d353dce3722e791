/**
 * Stand-in engine part: the DataSet of the stand-in, a list of rows with named fields (names
 * matched without regard to case), read once; groupBy and leftJoin build new ones from what is left.
 */
package stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Holds an in-memory DataSet over a list of value arrays, with field names trimmed and lowercased,
 * so a lookup by name ignores case and an unknown name throws IllegalArgumentException. The data
 * set is its own iterator and has a single cursor. next, limit, group and leftJoin take the rows
 * not yet read, and close skips to the end, so a second pass sees nothing. group keys rows by the
 * text of each field's id or value. leftJoin pairs each left row with every loosely equal right
 * row, or with one row of nulls.
 */
public class StoreDataSet implements DataSet {
    private final List<String> fields;
    private final List<Object[]> rows;
    private int next;

    public StoreDataSet(List<String> fields, List<Object[]> rows) {
        this.fields = new ArrayList<>();
        for (String f : fields) {
            this.fields.add(f.trim().toLowerCase());
        }
        this.rows = rows;
    }

    private List<Object[]> rest() {
        List<Object[]> out = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return out;
    }

    private int index(String field) {
        int i = fields.indexOf(field.trim().toLowerCase());
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + fields);
        }
        return i;
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(fields.toArray(new String[0]));
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new StoreRow(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet limit(int start, int count) {
        List<Object[]> left = rest();
        int from = Math.min(Math.max(start, 0), left.size());
        return new StoreDataSet(fields, left.subList(from, Math.min(left.size(), from + Math.max(count, 0))));
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, (StoreDataSet) right);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    /** Rows grouped by the fields' values (first-seen order), each count column the group's size. */
    public DataSet group(String[] groupFields, List<String> counts) {
        Map<List<String>, Object[]> groups = new LinkedHashMap<>();
        Map<List<String>, Long> sizes = new LinkedHashMap<>();
        for (Object[] row : rest()) {
            List<String> key = new ArrayList<>();
            Object[] out = new Object[groupFields.length + counts.size()];
            for (int i = 0; i < groupFields.length; i++) {
                out[i] = row[index(groupFields[i])];
                key.add(String.valueOf(Values.idOf(out[i])));
            }
            groups.putIfAbsent(key, out);
            sizes.merge(key, 1L, Long::sum);
        }
        for (Map.Entry<List<String>, Object[]> g : groups.entrySet()) {
            for (int i = 0; i < counts.size(); i++) {
                g.getValue()[groupFields.length + i] = sizes.get(g.getKey());
            }
        }
        List<String> names = new ArrayList<>();
        for (String f : groupFields) {
            names.add(f);
        }
        names.addAll(counts);
        return new StoreDataSet(names, new ArrayList<>(groups.values()));
    }

    /** Each left row with its matching right rows (loose equality), or with nulls when none match. */
    public DataSet leftJoin(StoreDataSet right, String leftField, String rightField, String[] leftFields, String[] rightFields) {
        List<Object[]> rightRows = right.rest();
        List<Object[]> out = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String f : leftFields) {
            names.add(f);
        }
        for (String f : rightFields) {
            names.add(f);
        }
        for (Object[] l : rest()) {
            List<Object[]> matches = new ArrayList<>();
            for (Object[] r : rightRows) {
                if (l[index(leftField)] != null && Values.looseEquals(l[index(leftField)], r[right.index(rightField)])) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty()) {
                matches.add(null);
            }
            for (Object[] r : matches) {
                Object[] row = new Object[names.size()];
                for (int i = 0; i < leftFields.length; i++) {
                    row[i] = l[index(leftFields[i])];
                }
                for (int i = 0; i < rightFields.length; i++) {
                    row[leftFields.length + i] = r == null ? null : r[right.index(rightFields[i])];
                }
                out.add(row);
            }
        }
        return new StoreDataSet(names, out);
    }

    /** A row of this data set. */
    private final class StoreRow implements Row {
        private final Object[] values;

        StoreRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(int i) {
            return values[i];
        }

        @Override
        public Object get(String field) {
            return values[index(field)];
        }

        @Override
        public String getString(String field) {
            return Values.toText(get(field));
        }

        @Override
        public Long getLong(String field) {
            return get(field) == null ? null : Values.toLong(get(field));
        }

        @Override
        public Integer getInteger(String field) {
            return get(field) == null ? null : (int) Values.toLong(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }
    }
}
