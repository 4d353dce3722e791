/** Stand-in for the platform's kd.bos.entity.filter.FilterBuilder: turns a FilterCondition into a QFilter (rows joined by and). */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (row == null || row.getFieldName() == null) {
                continue;
            }
            String op = row.getCompareType() == null ? "=" : row.getCompareType();
            QFilter f = new QFilter(row.getFieldName(), op, row.getValue());
            if (filter == null) {
                filter = f;
            } else {
                filter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
