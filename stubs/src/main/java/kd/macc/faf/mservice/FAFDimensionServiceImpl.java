// Stand-in for financial analysis's dimension service (macc/faf FAFDimensionService), reached through service
// dispatch: the periods of a period dimension are the store's bd_period rows (beginDate, enddate, periodyear,
// periodnumber) of the dimension's period type (pa_dimension.periodtype). Answers the period holding a date, and
// the same period of the year before or the period just before each given period.
package kd.macc.faf.mservice;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FAFDimensionServiceImpl {

    public ServiceResult<Long> queryPeriodValueIdByDimensionId(Date date, Long dimensionId) {
        return ServiceResult.success(periodAt(dimensionId, date));
    }

    public ServiceResult<Map<Date, Long>> queryPeriodIdMapByDimensionId(Long dimensionId, List<Date> dates) {
        Map<Date, Long> periods = new LinkedHashMap<>();
        for (Date date : dates) {
            periods.put(date, periodAt(dimensionId, date));
        }
        return ServiceResult.success(periods);
    }

    public ServiceResult<Map<Long, Long>> queryLastYearPeriodMap(Long dimensionId, List<Object> periodIds) {
        return ServiceResult.success(map(dimensionId, periodIds, true));
    }

    public ServiceResult<Map<Long, Long>> queryLastPeriodMap(Long dimensionId, List<Object> periodIds) {
        return ServiceResult.success(map(dimensionId, periodIds, false));
    }

    /** The same period a year before (lastYear) or the period just before, by period id; absent ones left out. */
    static Map<Long, Long> map(Long dimensionId, List<Object> periodIds, boolean lastYear) {
        Map<Long, Long> map = new LinkedHashMap<>();
        for (Object id : periodIds) {
            DynamicObject period = BusinessDataServiceHelper.loadSingle(id, "bd_period");
            if (period == null) {
                continue;
            }
            QFilter filter = lastYear
                    ? new QFilter("periodyear", "=", period.getInt("periodyear") - 1)
                            .and("periodnumber", "=", period.getInt("periodnumber"))
                    : new QFilter("enddate", "<", period.getDate("beginDate"));
            DynamicObject[] found = BusinessDataServiceHelper.load("bd_period", null,
                    new QFilter[] {typeOf(dimensionId), filter}, "enddate desc", 1);
            if (found.length > 0) {
                map.put(((Number) period.getPkValue()).longValue(), ((Number) found[0].getPkValue()).longValue());
            }
        }
        return map;
    }

    private static Long periodAt(Long dimensionId, Date date) {
        DynamicObject[] found = BusinessDataServiceHelper.load("bd_period", null, new QFilter[] {typeOf(dimensionId),
                new QFilter("beginDate", "<=", date), new QFilter("enddate", ">=", date)}, null, 1);
        return found.length == 0 ? null : ((Number) found[0].getPkValue()).longValue();
    }

    private static QFilter typeOf(Long dimensionId) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, "pa_dimension");
        return new QFilter("periodtype", "=", dimension == null ? null : dimension.get("periodtype"));
    }
}
