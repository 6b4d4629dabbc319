// Stand-in for the host platform: joins two filters (either may be null).
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterUtil {

    public static QFilter combineFilter(QFilter first, QFilter second) {
        return combineFilter(first, second, LogicOperate.AND);
    }

    public static QFilter combineFilter(QFilter first, QFilter second, LogicOperate logic) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return logic == LogicOperate.OR ? first.or(second) : first.and(second);
    }
}
