/*
 * Holds one page of query rows. setRows copies every row of the DataSet into a map keyed by field
 * name, so the rows stay readable after the DataSet has been closed.
 */
package kd.tsc.recru.common.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 分页查询结果
 */
public class QueryObject {
    private List<Map<String, Object>> rows = new ArrayList<>();

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    /**
     * @param dataSet 查询结果，读完即可关闭
     * @param size    预计行数
     */
    public void setRows(DataSet dataSet, int size) {
        List<Map<String, Object>> list = new ArrayList<>(Math.max(size, 0));
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> map = new LinkedHashMap<>(fieldNames.length * 2);
            for (int i = 0; i < fieldNames.length; i++) {
                map.put(fieldNames[i], row.get(i));
            }
            list.add(map);
        }
        this.rows = list;
    }
}
