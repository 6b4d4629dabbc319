/*
 * Static wrappers that forward calls through DispatchServiceHelper.invokeBizService to
 * FAFIndexCalculateService and FAFDimensionService in the "macc"/"faf" application, plus local
 * queries against the pa_dimension entity and dimension source entities. The class holds no state,
 * so each method stands alone and can be called in any order. The period helpers unwrap
 * ServiceResult.getData() without checking it. A null result or null data therefore ends in a
 * NullPointerException. The dimension helpers load pa_dimension records and turn a dimension's
 * source and type field into display-name lookups or a QFilter.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 方案指标助手类
 */
public class FasindexHelper {
	
	/**
	 * 获取方案指标下的维度
	 * @param fsaindexId 方案指标id
	 * @param useOrgId 使用组织id
	 * @return 维度id的列表
	 */
    public static List<Long> getDimensionFromFsaindex(long fsaindexId, long useOrgId) {
        // Callers always get a non-null list: it stays empty when the service returns a null or
        // empty map, or has no dimension list.
        List<Long> idList = new ArrayList<Long>(2);
        // Arguments are passed in the order fsaindexId, useOrgId, and the reply map is read under
        // the key "alldimenisons".
        Map<String, Object> map = (Map<String, Object>)DispatchServiceHelper.invokeBizService("macc", "faf", "FAFIndexCalculateService", "querySelectableGroupDimensions", new Object[] { fsaindexId, useOrgId });
        if (map != null && !map.isEmpty()) {
            List<DynamicObject> dimensionList = (List<DynamicObject>)map.get("alldimenisons");
            if (dimensionList == null || dimensionList.isEmpty()) {
                return idList;
            }
            for (DynamicObject dimension : dimensionList) {
                // Only the id of each dimension is kept, in service order, and duplicates are not
                // removed.
                idList.add(dimension.getLong("id"));
            }
            return idList;
        }
        return idList;
    }
    
    /**
     * 同比环比计算
     * @param fsaPkValue 方案指标 fsaindex 的id
     * @param params 维度id,维度值的数组 
     * @param comparison 同比环比部分的请求参数
     */
    public static Map<String,Object> commitComparisonCalculate(
    		long fsaPkValue 
    		, Map<Long, Object[]> params
    		, Map<String, Object> comparison
    		) {
    	// The service reply is cast and returned unchanged, with no null check.
    	return (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFIndexCalculateService", "commitComparisonCalculate", new Object[] { fsaPkValue, params, comparison });
    }
    
    /**
     * 根据日期计算日期类型维度的期间.
     */
    public static Long dateConvertPeriod(Long dimensionId, Date date){
    	//根据日期计算日期类型维度的期间.
		ServiceResult<Long> result = (ServiceResult<Long>) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFDimensionService", "queryPeriodValueIdByDimensionId", new Object[]{date,dimensionId});
		// The service expects the date first and the dimension id second, the reverse of the list
		// overload below.
		return result.getData();
    }
    
    /**
     * 按日期类型维度获得日期转期间. 
     */
    public static Map<Date, Long> dateConvertPeriod(Long dimensionId, List<Date> dateList) {
    	// Here the dimension id comes first, then the whole date list, so all dates resolve in one
    	// remote call.
    	ServiceResult<Map<Date, Long>> result = (ServiceResult<Map<Date, Long>>) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFDimensionService", "queryPeriodIdMapByDimensionId",  new Object[] {dimensionId, dateList});
		return result.getData();
	}
    
    /**
     * 上一年同期日期类型纬度期间值\周期维度期间值
     * @param dimensionId 日期类型维度/周期维度id
     * @param currentPeriod 当前期间/周期值
     */
    public static Set<Long> samePeriodOnPreviousYear(Long dimensionId, Object[] currentPeriod) {
    	// The set removes duplicates, so two current periods that map to the same previous-year
    	// period collapse. For example, {p1→q, p2→q} yields {q}.
    	Set<Long> samePeriodSet = new HashSet<>(currentPeriod.length);
    	ServiceResult<Map<Long, Long>> result = (ServiceResult<Map<Long, Long>>) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFDimensionService", "queryLastYearPeriodMap", new Object[] { dimensionId , Arrays.asList(currentPeriod)});
    	Map<Long, Long> resultMap = result.getData();
    	// Only the map values are kept, so the caller cannot tell which current period each result
    	// came from.
    	samePeriodSet.addAll(resultMap.values());
		return samePeriodSet;
	}
    
    /**
     * 上一期间-计算日期类型维度的上一期间.
     */
    public static Set<Long> previousPeriod(Long dimensionId, Object[] currentPeriod) {
    	Set<Long> previousPeriodSet = new HashSet<>(currentPeriod.length);
    	// Same pattern as samePeriodOnPreviousYear, but it calls queryLastPeriodMap.
    	ServiceResult<Map<Long, Long>> result = (ServiceResult<Map<Long, Long>>) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFDimensionService", "queryLastPeriodMap", new Object[] {  dimensionId , Arrays.asList(currentPeriod)});
    	Map<Long, Long> resultMap = result.getData();
    	previousPeriodSet.addAll(resultMap.values());
		return previousPeriodSet;
	}
    
    /**
     * 返回维度值和值显示
     * @return 维度值和值显示
     */
	public static Map<Object, Object> queryDimensionValueDisplay(DynamicObject dimension,
			Set<Object> valueSet) {
		Map<Object, Object> map  = new HashMap<>(valueSet.size());
		String baseEntityId = null;
		String dimensionType = dimension.getString("dimensiontype");
		// Types "1" and "4" read the entity number from the dimension source, and "2" uses the
		// assistant data detail entity. Any other type leaves baseEntityId null, so an empty map
		// is returned. A null dimensiontype throws in the switch.
		switch (dimensionType) {
		case "1":
		case "4":
			DynamicObject dimensionSource = dimension.getDynamicObject("dimensionsource");
			baseEntityId = dimensionSource.getString("number");
			break;
		case "2":
			baseEntityId = "bos_assistantdata_detail";
			break;
		default:
			break;
		}
		if (StringUtils.isNotEmpty(baseEntityId)) {
			// try-with-resources closes the DataSet even if reading fails.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryDimensionValueDisplay", baseEntityId, "id,name", new QFilter[] {new QFilter("id", "in", valueSet)}, null)) {
				for (Row row : dataSet) {
					// Keys are stored as Long from getLong, so lookups using ids of another type,
					// such as String, will miss.
					map.put(row.getLong("id"), row.getString("name"));
				}
			}
		}
		return map;
	}
	
	/**
	 * 根据id查询维度.
	 * @param dimensionIdSet 维度id集合
	 */
	public static Map<Object, DynamicObject> queryDimension(Set<Long> dimensionIdSet) {
    	// Loads the pa_dimension records by primary key through the cache, and returns them keyed
    	// by id.
    	return BusinessDataServiceHelper.loadFromCache(dimensionIdSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("pa_dimension")); 
	}

	/**
	 * 维度来源过滤条件
	 * @param dimensionId 维度id
	 */
	public static QFilter queryDimensionQFilter(Long dimensionId) {
		DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, "pa_dimension");
		String property =  dimension.getString("typefield");
		Object groupId = dimension.get("group_id");
		// Returns null when the dimension has no typefield, so callers must handle a missing
		// filter.
		return StringUtils.isEmpty(property) ? null : new QFilter(property, "=", groupId);
	}
}
