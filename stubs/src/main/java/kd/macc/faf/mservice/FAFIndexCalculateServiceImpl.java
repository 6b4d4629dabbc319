// Stand-in for financial analysis's index calculation service (macc/faf FAFIndexCalculateService), reached through
// service dispatch. An index (pa_fasindex: number, name, enable, entry dimensionentry.dimension) is calculated from
// the store's faf_indexdata rows (fasindex id, value, and each dimension's value under the dimension's number):
// rows are kept where each given dimension holds one of its given values (none given: any), and their value is
// summed per combination of the given dimensions. The result rows are cached under "cacheId": a column per
// dimension number and "_index_<index number>"; comparison type 01/02 adds the value of the same period a year
// before ("_yoy_<number>"), the growth rate "_C01_" and growth "_C02_", 03/04 the same against the period before
// ("_qoq_<number>", "_C03_", "_C04_"), with the periods compared under "comparisonMap" ("yoy", "qoq"). A comparison
// without a period dimension answers code and message; a disabled index is refused.
package kd.macc.faf.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FAFIndexCalculateServiceImpl {

    public Map<String, Object> querySelectableGroupDimensions(Long fasindexId, Long orgId) {
        List<DynamicObject> dimensions = new ArrayList<>();
        DynamicObject index = BusinessDataServiceHelper.loadSingle(fasindexId, "pa_fasindex");
        if (index != null) {
            for (DynamicObject row : index.getDynamicObjectCollection("dimensionentry")) {
                dimensions.add(row.getDynamicObject("dimension"));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("alldimenisons", dimensions);
        return result;
    }

    public Map<String, Object> commitComparisonCalculate(Long fasindexId, Map<Long, Object[]> params,
            Map<String, Object> comparison) {
        DynamicObject index = BusinessDataServiceHelper.loadSingle(fasindexId, "pa_fasindex");
        if (index == null) {
            throw new KDBizException("指标不存在");
        }
        if ("0".equals(index.getString("enable"))) {
            throw new KDBizException("指标" + index.getString("name") + "已被禁用");
        }
        String number = index.getString("number");
        List<String> columns = new ArrayList<>();
        Map<String, Set<Object>> filter = new HashMap<>();
        String periodColumn = null;
        Long periodDimension = null;
        for (Map.Entry<Long, Object[]> param : params.entrySet()) {
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(param.getKey(), "pa_dimension");
            String column = dimension.getString("number");
            columns.add(column);
            if ("4".equals(dimension.getString("dimensiontype"))) {
                periodColumn = column;
                periodDimension = param.getKey();
            }
            if (param.getValue() != null && param.getValue().length > 0) {
                Set<Object> values = new HashSet<>();
                Arrays.stream(param.getValue()).forEach(v -> values.add(DataStore.key(v)));
                filter.put(column, values);
            }
        }
        String types = String.valueOf(comparison.get("comparisonType"));
        boolean yoy = types.contains("01") || types.contains("02");
        boolean qoq = types.contains("03") || types.contains("04");
        Map<String, Object> result = new HashMap<>();
        if ((yoy || qoq) && periodColumn == null) {
            result.put("code", "faf.comparison");
            result.put("message", "同比、环比计算需要期间维度");
            return result;
        }
        // sums over every period, so that the periods compared with can be read as well
        Set<Object> periods = periodColumn == null ? null : filter.remove(periodColumn);
        Map<List<Object>, BigDecimal> sums = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("faf_indexdata", null,
                new QFilter[] {new QFilter("fasindex", "=", fasindexId)})) {
            List<Object> key = new ArrayList<>();
            boolean kept = true;
            for (String column : columns) {
                Object value = DataStore.key(row.get(column));
                kept &= !filter.containsKey(column) || filter.get(column).contains(value);
                key.add(value);
            }
            if (kept) {
                sums.merge(key, row.getBigDecimal("value"), BigDecimal::add);
            }
        }
        int periodIndex = columns.indexOf(periodColumn);
        List<Object> periodIds = new ArrayList<>();
        for (List<Object> key : sums.keySet()) {
            if (periodColumn != null && !periodIds.contains(key.get(periodIndex))) {
                periodIds.add(key.get(periodIndex));
            }
        }
        Map<Long, Long> lastYear = yoy ? FAFDimensionServiceImpl.map(periodDimension, periodIds, true) : null;
        Map<Long, Long> lastPeriod = qoq ? FAFDimensionServiceImpl.map(periodDimension, periodIds, false) : null;
        List<String> fields = new ArrayList<>(columns);
        fields.add("_index_" + number);
        if (yoy) {
            fields.addAll(Arrays.asList("_yoy_" + number, "_C01_", "_C02_"));
        }
        if (qoq) {
            fields.addAll(Arrays.asList("_qoq_" + number, "_C03_", "_C04_"));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, BigDecimal> sum : sums.entrySet()) {
            List<Object> key = sum.getKey();
            if (periods != null && !periods.contains(key.get(periodIndex))) {
                continue;
            }
            List<Object> row = new ArrayList<>(key);
            row.add(sum.getValue());
            if (yoy) {
                compare(row, sums, key, periodIndex, lastYear);
            }
            if (qoq) {
                compare(row, sums, key, periodIndex, lastPeriod);
            }
            rows.add(row.toArray());
        }
        result.put("cacheId", Algo.createCachedDataSet(new ListDataSet(fields, rows)).getCacheId());
        Map<String, Map<Long, Long>> comparisonMap = new HashMap<>();
        comparisonMap.put("yoy", lastYear);
        comparisonMap.put("qoq", lastPeriod);
        result.put("comparisonMap", comparisonMap);
        return result;
    }

    /** Adds the value of the period compared with, the growth rate (4 decimals) and the growth. */
    private static void compare(List<Object> row, Map<List<Object>, BigDecimal> sums, List<Object> key, int periodIndex,
            Map<Long, Long> earlier) {
        List<Object> earlierKey = new ArrayList<>(key);
        earlierKey.set(periodIndex, earlier.get(key.get(periodIndex)));
        BigDecimal before = sums.get(earlierKey);
        BigDecimal now = sums.get(key);
        row.add(before);
        row.add(before == null || before.signum() == 0 ? null
                : now.subtract(before).divide(before.abs(), 4, RoundingMode.HALF_UP));
        row.add(before == null ? now : now.subtract(before));
    }
}
