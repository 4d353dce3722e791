/*
 * Builds the paging block of an open-platform result: a map holding page_no and page_size, plus
 * total only when withTotal is true.
 */
package kd.tsc.recru.business.infra.util;

import java.util.HashMap;
import java.util.Map;

/**
 * <h1>开放平台常规方法</h1>
 */
public class PageUtils {

    /**
     * 开放平台转页用到的pageinfo的map
     */
    public static Map<String, Object> constructPageResult(int pageNo, int pageSize, boolean withTotal, int total) {
        Map<String, Object> result = new HashMap<>(10);
        result.put("page_no", pageNo);
        result.put("page_size", pageSize);
        if (withTotal) {
            result.put("total", total);
        }
        return result;
    }

}
