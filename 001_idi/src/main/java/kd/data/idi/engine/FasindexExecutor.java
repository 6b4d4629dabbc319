/*
 * Runs a decision's indicator query for the current bill and turns the result into display cards.
 * It loads the indicator and its dimensions, then builds one parameter array per dimension from a
 * fixed value, a bill property or an empty array, recording raw-to-display mappings as it goes.
 * processValueType groups the requested value types into one or more FasindexParam tasks. Each
 * task is sent to FasindexHelper.commitComparisonCalculate, and queryFasindexData turns its cached
 * result rows into cards. Values that cannot be shown yet are collected per dimension and resolved
 * to text in convertDisplay, which runs only after every task has filled the shared card list.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DimensionTypeEnum;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.FasindexResult;
import kd.data.idi.data.SchemaContext;

/**
 * 指标决策执行器
 */
public class FasindexExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        // The result carries the decision back to the caller whether or not any card is produced.
        final DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        // 指标
        FasindexConfig config = decision.getFasindexConfig();
        // The indicator id is used twice: to load the indicator record here and later as the id
        // passed to every query task.
        final Long fasindexId = config.getFasindexId();
        try {
            // Name and number are copied into the config because the number builds the result
            // column names and the name becomes the card title; any exception here is logged and
            // replaced by a localized business error asking for the indicator to be reselected.
            DynamicObject fasObj = BusinessDataServiceHelper.loadSingle(fasindexId, "pa_fasindex");
            config.setFasindexName(fasObj.getString("name"));
            config.setFasindexNumber(fasObj.getString("number"));
        } catch (Exception e) {
            SchemaExecutorLogger.error(e);
            String message = ResManager.loadKDString("指标不存在，请联系管理员重新选择", "FasindexExecutor_3", "data-idi-core");
            throw new KDBizException(e, new ErrorCode("", message), message);
        }
        // The indicator number is the suffix of the result value columns; for number "abc" a task
        // reads "_index_abc", "_yoy_abc" or "_qoq_abc" depending on its type.
        String fasindexField = config.getFasindexNumber();
        // 维度信息
        List<FasindexConfig.DimensionValue> dimensionValueList = config.getDimensionValueList();
        // Dimension records are loaded in one cached batch keyed by dimension id, and the loop
        // below looks each one up by the id in its DimensionValue.
        Map<Object, DynamicObject> dimensionMap = queryDimension(dimensionValueList);
        // 选中的数据包，便于下面根据动态属性取值
        DynamicObject sourceBill = context.getSelfBill();
        // id到name的映射，用于展示 id、date等值替换为name、date item
        Map<Long, Map<Object, Object>> dataConvertMap = new HashMap<>();

        // 指标组参数
        Map<Long, Object[]> params = new HashMap<>(dimensionValueList.size());
        // 时间维度对象
        FasindexConfig.DimensionValue period = null;
        // 遍历所有维度加工参数
        for (FasindexConfig.DimensionValue dimensionValue : dimensionValueList) {
            // 维度信息
            Long key = dimensionValue.getDimensionId();
            // Name, number and type are written back onto the DimensionValue; the number is later
            // used as the column name when each result row is read.
            DynamicObject dimensionObj = dimensionMap.get(key);
            dimensionValue.setDimensionName(dimensionObj.getString("name"));
            dimensionValue.setDimensionNumber(dimensionObj.getString("number"));
            dimensionValue.setDimensionType(DimensionTypeEnum.getEnum(dimensionObj.getString("dimensiontype")));
            boolean isFix = dimensionValue.isFix();
            boolean isBasedata = dimensionValue.isBasedata();
            // Only one period dimension is remembered; if several are flagged, the last in list
            // order is the one passed to processValueType.
            boolean isPeriodDim = dimensionValue.isPeriodDimension();
            if (isPeriodDim) {
                period = dimensionValue;
            }

            // 当前配置维度映射
            Map<Object, Object> dimensionConvertMap = dataConvertMap.get(key);
            // Every dimension gets a convert map, even an empty one, because queryFasindexData
            // reads this map for every dimension and treats an empty map as having no known
            // display values.
            if (dimensionConvertMap == null) {
                dimensionConvertMap = new HashMap<>();
                dataConvertMap.put(key, dimensionConvertMap);
            }
            // Fixed values bypass the bill: a basedata fix is parsed to a Long so it matches the
            // ids in result rows, and the configured display text is stored under that same key.
            if (isFix) {
                // 固定值
                Object fixValue = isBasedata ? Long.valueOf(dimensionValue.getFixValue()) : dimensionValue.getFixValue();
                Object[] objs = {fixValue};
                params.put(key, objs);
                // 固定值直接显示
                dimensionConvertMap.put(fixValue, dimensionValue.getDisplayFixValue());
                continue;
            }

            // 根据动态属性取值
            if (StringUtils.isEmpty(dimensionValue.getProperty())) {
                // 没有选择动态属性，则计算所有值
                params.put(key, new Object[0]);
                // An empty parameter array is stored here and is reused below whenever a bill
                // property yields no usable value; for combo dimensions the enum value-to-title
                // pairs are preloaded so result rows show titles without a later lookup.
                if (dimensionValue.getDimensionType() == DimensionTypeEnum.COMBO) {
                    // 将枚举显示内容加入dataConvertMap
                    final Map<Object, Object> finalDimensionConvertMap = dimensionConvertMap;
                    dimensionObj.getDynamicObjectCollection("entryentityenums").forEach(
                            row -> finalDimensionConvertMap.put(row.getString("value"), row.getString("title")));
                }
                continue;
            }
            // 转换成动态属性信息
            ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(sourceBill,
                    dimensionValue.getProperty(), false);
            // 取值
            Object value = valueAndName.getValue();
            // A list comes from a multi-valued property, and each element becomes one parameter
            // value for this dimension.
            if (value instanceof List) {
                // 值是数组形式
                List valueList = (List) value;
                // objs is sized to the whole list; slots are filled only for non-date items, and
                // the date path below refills it from index 0.
                Object[] objs = new Object[valueList.size()];
                boolean isDate = false;
                int index = 0;
                for (Object item : valueList) {
                    // isDate is overwritten on every item, so after the loop it reflects only the
                    // last element; date items are put neither into objs nor into the convert map.
                    isDate = item instanceof Date;
                    if (item instanceof DynamicObject) {
                        // 取引用id
                        DynamicObject valueObj = (DynamicObject) item;
                        // For a reference the primary key is the parameter, and the record's name
                        // is stored under that key so result rows carrying the id can be shown by
                        // name.
                        dimensionConvertMap.put(valueObj.getPkValue(), valueObj.getString("name"));
                        objs[index++] = valueObj.getPkValue();
                    } else if (!isDate) {
                        // A plain value is both parameter and display text.
                        dimensionConvertMap.put(item, item);
                        objs[index++] = item;
                    }
                }
                // When the last element was a date, the whole list is converted to period ids in
                // one call, and objs is rewritten with the non-null periods only.
                if (isDate) {
                    // 处理日期，将日期转换为期间
                    Map<Date, Long> periodMap = FasindexHelper.dateConvertPeriod(key, valueList);
                    index = 0;
                    for (Map.Entry<Date, Long> dateLongEntry : periodMap.entrySet()) {
                        if (dateLongEntry.getValue() != null) {
                            objs[index++] = dateLongEntry.getValue();
                        }
                    }
                    // 去空
                    if (index < objs.length) {
                        // Unused trailing slots are cut off; for example three dates where one
                        // maps to no period give index 2, so objs becomes a two-element array.
                        final Object[] newObjs = new Object[index];
                        System.arraycopy(objs, 0, newObjs, 0, index);
                        objs = newObjs;
                    }
                }
                // If nothing was collected the empty array is stored, the same value used when no
                // property is selected.
                params.put(key, index == 0 ? new Object[0] : objs);
                continue;
            }
            // 单值
            value = paramValueConvert(value, isPeriodDim, key, dimensionConvertMap);
            params.put(key, value == null ? new Object[0] : new Object[]{value});
        }

        // 开始计算，分开计算的任务
        List<FasindexConfig.ValueTypeEnum> valueTypeList = config.getValueTypeList();
        // Value types are grouped into query tasks; processValueType decides which original,
        // previous-year and previous-period values share a query.
        List<FasindexParam> fasindexParamList = processValueType(valueTypeList, params, period);
        FasindexResult fasindexResult = new FasindexResult();
        // Every task appends to this one list, so card order follows task order and, within a
        // task, result row order.
        List<FasindexResult.FasindexCardDataResult> cardList = new ArrayList<>(10);
        fasindexResult.setCardData(cardList);
        // 该map记录结果中的无法转换的，需要查询才能展示的值——id、charDate
        // {dimension id:{id:display, charDate:display}}
        Map<Long, Map<Object, Object>> unConvertDataMap = new HashMap<>();
        // 开始计算
        for (FasindexParam fasindexParam : fasindexParamList) {
            // Tasks run one after another; an exception in one task stops the remaining tasks and
            // no result is returned.
            SchemaExecutorLogger.info("start query fasindex, param:" + fasindexParam);
            long start = System.currentTimeMillis();
            queryFasindexData(fasindexId, fasindexField, fasindexParam, dimensionValueList, dataConvertMap,
                    cardList, unConvertDataMap);
            SchemaExecutorLogger.info("end query fasindex, cost:" + (System.currentTimeMillis() - start));
        }

        // 转换展示文本
        long start = System.currentTimeMillis();
        // Display resolution runs once after all tasks, so ids gathered by every task are looked
        // up together, one batch per dimension.
        convertDisplay(unConvertDataMap, cardList);
        SchemaExecutorLogger.info("convertDisplay, cost:" + (System.currentTimeMillis() - start));
        result.setFasindexResult(fasindexResult);
        // The card title is the indicator name loaded at the start.
        fasindexResult.setTitle(config.getFasindexName());
        return result;
    }

    /**
     * 查询维度
     *
     * @param dimensionValueList 需要查询的维度
     * @return 查询出来的维度信息
     */
    private Map<Object, DynamicObject> queryDimension(List<FasindexConfig.DimensionValue> dimensionValueList) {
        // The ids are passed in list order, and the caller reads the returned map by dimension id.
        Object[] ids = dimensionValueList.stream().map(
                FasindexConfig.DimensionValue::getDimensionId).collect(Collectors.toList()).toArray(new Object[0]);
        return BusinessDataServiceHelper.loadFromCache(ids, "pa_dimension");
    }

    /**
     * 处理参数值，基础资料传id，日期维度传期间
     *
     * @param data                当前需要处理的参数
     * @param isPeriodDim         当前是否是日期维度
     * @param dimensionId         当前处理的维度id
     * @param dimensionConvertMap 维度id与值的映射，如果有引用类型则根据ID转换维度值为显示字符串
     * @return 处理后的值，可以是基础资料的id
     */
    private Object paramValueConvert(Object data, boolean isPeriodDim, Long dimensionId, Map<Object,
            Object> dimensionConvertMap) {
        // A date becomes a period id only on the period dimension, and the convert map is keyed by
        // the original date with its string form, not by the period id.
        boolean isDate = data instanceof Date;
        Object result = data;
        if (isDate && isPeriodDim) {
            // 当前是日期，而且维度也是日期维度，将日期转换为期间
            result = isDate ? FasindexHelper.dateConvertPeriod(dimensionId, (Date) data) : data;
            dimensionConvertMap.put(data, isDate ? String.valueOf(data) : data);
        } else if (data instanceof DynamicObject) {
            // 单值取引用id
            DynamicObject valueObj = (DynamicObject) data;
            // A reference yields its primary key, and the record's name is stored as display text
            // for that key.
            result = valueObj.getPkValue();
            dimensionConvertMap.put(valueObj.getPkValue(), valueObj.getString("name"));
        } else {
            // Any other value, including a date on a non-period dimension, passes through
            // unchanged and displays as itself; a null value is stored under a null key.
            dimensionConvertMap.put(data, data);
        }
        return result;
    }

    /**
     * 将unConvertDataMap中的数据和集合中的数据数据进行转换
     *
     * @param unConvertDataMap 需要查询的id、charDate
     * @param cardList         卡片集合
     */
    private void convertDisplay(Map<Long, Map<Object, Object>> unConvertDataMap, List<FasindexResult.FasindexCardDataResult> cardList) {
        // 替换unConvertDataMap中的展示文本
        Set<Map.Entry<Long, Map<Object, Object>>> set = unConvertDataMap.entrySet();
        // 维度id
        Set<Long> idSet = unConvertDataMap.keySet();
        // Dimension records for every dimension that still has unresolved values are loaded in one
        // call.
        Map<Object, DynamicObject> dimensionObjMap = FasindexHelper.queryDimension(idSet);
        for (Map.Entry<Long, Map<Object, Object>> entry : set) {
            Map<Object, Object> valueMap = entry.getValue();
            Object dimensionId = entry.getKey();
            DynamicObject dimensionObj = dimensionObjMap.get(dimensionId);
            // Each pending map is replaced in place by a value-to-text map built from the
            // dimension record and the pending keys; the placeholders stored by queryFasindexData
            // are discarded.
            Map<Object, Object> valueDisplayMap = FasindexHelper.queryDimensionValueDisplay(dimensionObj, valueMap.keySet());
            entry.setValue(valueDisplayMap);
        }

        // 进行维度转换
        for (FasindexResult.FasindexCardDataResult cardDataResult : cardList) {
            List<FasindexResult.FasindexRow> dimensionValueList = cardDataResult.getDimension();
            for (FasindexResult.FasindexRow fasindexRow : dimensionValueList) {
                // Rows of dimensions with nothing pending keep the value chosen in
                // queryFasindexData.
                Map<Object, Object> valueDisplayMap = unConvertDataMap.get(fasindexRow.dimensionId);
                if (valueDisplayMap != null) {
                    // 获取该维度中需要查询并赋值对应的文本值
                    Object displayValue = valueDisplayMap.get(fasindexRow.value);
                    // A value with no looked-up text keeps its raw form.
                    fasindexRow.value = displayValue == null ? fasindexRow.value : displayValue;
                    // The zero check runs after substitution, so both a raw 0 and a display text
                    // of "0" end up as an empty string.
                    if ("0".equals(String.valueOf(fasindexRow.value))) {
                        fasindexRow.value = "";
                    }
                }
            }
        }
    }

    /**
     * 查询指标数据
     *
     * @param fasindexId         指标id
     * @param fasindexField      指标字段
     * @param fasindexParam      指标对应的参数
     * @param dimensionValueList 维度集合
     * @param dataConvertMap     原始数据与展示数据的映射关系
     * @param cardList           卡片集合
     * @param unConvertDataMap   需要根据查询id转换成name的空间
     */
    private void queryFasindexData(Long fasindexId, String fasindexField, FasindexParam fasindexParam,
                                   List<FasindexConfig.DimensionValue> dimensionValueList,
                                   Map<Long, Map<Object, Object>> dataConvertMap,
                                   List<FasindexResult.FasindexCardDataResult> cardList,
                                   Map<Long, Map<Object, Object>> unConvertDataMap) {
        Map<String, Object> stringObjectMap = null;
        try {
            // The task supplies both the filter map and the comparison type; for standalone
            // previous-year or previous-period tasks getParam already holds the shifted periods.
            stringObjectMap = FasindexHelper.commitComparisonCalculate(fasindexId, fasindexParam.getParam(),
                    fasindexParam.getComparison());
            SchemaExecutorLogger.info("after query fasindex, param:" + fasindexParam);
        } catch (Exception e) {
            SchemaExecutorLogger.error(e);
            String message = e.getMessage();
            // When the error text contains the localized disabled marker, the error code carries a
            // friendlier message, while the exception message stays the original text.
            if (message != null && message.contains(ResManager.loadKDString("已被禁用", "FasindexExecutor_1", "data-idi-core"))) {
                message = ResManager.loadKDString("指标已被禁用，请联系管理员启用或重新选择", "FasindexExecutor_2", "data-idi-core");
            }
            throw new KDBizException(e, new ErrorCode("", message), e.getMessage());
        }
        // An empty or null result map means no cards for this task, not an error.
        if (stringObjectMap == null || stringObjectMap.isEmpty()) {
            return;
        }
        // A cache id means the rows are ready in a cached data set; without one, a non-empty code
        // signals a calculation error, and a map with neither adds no cards.
        if (stringObjectMap.get("cacheId") != null
                && StringUtils.isNotEmpty(stringObjectMap.get("cacheId").toString())) {
            //存在缓存Id
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(stringObjectMap.get("cacheId").toString());
            int rowIndex = 0;
            int subRowIndex;
            // Rows are read in pages of this size starting at rowIndex.
            int stepCount = 1000;
            // The loop stops after a page shorter than stepCount or an empty page; 2500 rows are
            // read as pages of 1000, 1000 and 500, while exactly 2000 rows need a third, empty
            // read before it stops.
            do {
                subRowIndex = 0;
                Iterator<Row> iterator = cacheDataSet.iterator(rowIndex, stepCount);
                rowIndex += stepCount;
                while (iterator.hasNext()) {
                    // Counts only the rows of the current page, which the loop condition uses to
                    // detect the last page.
                    subRowIndex++;
                    Row next = iterator.next();
                    // 第一个作为维度，其余的复制最后一个作为单独的维度
                    FasindexResult.FasindexCardDataResult cardDataResult = new FasindexResult.FasindexCardDataResult();
                    // 维度集合
                    cardList.add(cardDataResult);
                    // 维度
                    List<FasindexResult.FasindexRow> cardRowList = new ArrayList<>(dimensionValueList.size());
                    // The card is already in cardList; its dimension rows are filled here in
                    // config order, one per DimensionValue.
                    cardDataResult.setDimension(cardRowList);
                    // These stay null when no dimension is the period one; if several are, the
                    // last one wins.
                    String periodField = null;
                    Long periodDimension = null;
                    for (FasindexConfig.DimensionValue dimensionValue : dimensionValueList) {
                        // 卡片维度
                        String field = dimensionValue.getDimensionNumber();
                        if (dimensionValue.isPeriodDimension()) {
                            periodField = field;
                            periodDimension = dimensionValue.getDimensionId();
                        }
                        // 查询出这个维度的值，转换成展示数据，如果是无法展示的，则获取之后在赋值展示
                        Object value = next.get(field);
                        // Raw values are translated with the convert map built in execute for the
                        // same dimension.
                        Map<Object, Object> dimensionConvertMap = dataConvertMap.get(dimensionValue.getDimensionId());
                        Object display = value;
                        // With an empty map the raw value is the display; with a non-empty map a
                        // value missing from it gives null, which a non-basedata dimension keeps
                        // as the row value.
                        if (!dimensionConvertMap.isEmpty()) {
                            display = dimensionConvertMap.get(value);
                        }
                        // 需要查询展示的值map(id、date值：id、date item)
                        if ((display == null || dimensionConvertMap.isEmpty()) && dimensionValue.isBasedata()) {
                            // 如果枚举无法获取则获取当前值
                            if (!isInvalid(value)) {
                                // For a basedata value with no known text, the raw id is shown for
                                // now and queued once per dimension for convertDisplay, with
                                // putIfAbsent keeping the first placeholder when the id repeats; a
                                // zero id is shown as an empty string and never queued.
                                Map<Object, Object> unConvertMap = unConvertDataMap.computeIfAbsent(
                                        dimensionValue.getDimensionId(), key -> new HashMap<>(10));
                                unConvertMap.putIfAbsent(value, display);
                                display = value;
                            } else {
                                // 0值置空
                                display = "";
                            }
                        }

                        // Each dimension row keeps the dimension id so convertDisplay and the
                        // period lookup below can find it.
                        FasindexResult.FasindexRow dimensionRow = new FasindexResult.FasindexRow();
                        dimensionRow.dimensionId = dimensionValue.getDimensionId();
                        dimensionRow.displayDimension = dimensionValue.getDimensionName();
                        dimensionRow.value = display;
                        cardRowList.add(dimensionRow);
                    }

                    // Most tasks give one field; a FasindexParamYQCompose task gives several, and
                    // calling it also rebuilds the field-to-type map that getValueType reads
                    // below.
                    List<String> fieldList = fasindexParam.valueField(fasindexField);
                    // rowCard is a snapshot taken before any value is set; each field after the
                    // first gets a new clone of it as its own card, so with fields "_index_x" and
                    // "_yoy_x" one result row yields two cards with the same dimensions.
                    FasindexResult.FasindexCardDataResult rowCard = cardDataResult.clone();
                    int index = 0;
                    for (String field : fieldList) {
                        // 指标值，期间卡片多值取
                        if (index > 0) {
                            cardDataResult = rowCard.clone();
                            cardList.add(cardDataResult);
                        }
                        Object value = next.get(field);
                        cardDataResult.setValue(value);
                        // In a composed task the value type is looked up by field name, since one
                        // row carries several value types.
                        if (fasindexParam instanceof FasindexParamYQCompose) {
                            // 同比环比中，指标类型根据值类型决定
                            FasindexConfig.ValueTypeEnum valueType = fasindexParam.getValueType(field);
                            // 设置指标类型
                            cardDataResult.setValueType(fasindexParam.getValueType(field));
                            // 获取期间值
                            FasindexResult.FasindexRow periodRow = null;
                            // The period row is found by dimension id; with no period dimension
                            // periodDimension is null and no row matches.
                            for (FasindexResult.FasindexRow fasindexRow : cardDataResult.getDimension()) {
                                if (fasindexRow.dimensionId.equals(periodDimension)) {
                                    periodRow = fasindexRow;
                                    break;
                                }
                            }
                            // For a previous-year field the header period is replaced by the
                            // previous-year period mapped from this row's period in the returned
                            // "yoy" map.
                            if (valueType == FasindexConfig.ValueTypeEnum.C_05) {
                                // 上年同期
                                // 当前期间类型为同比，处理上年同期值、期间
                                Map<String, Map<Long, Long>> comparisonMap = (Map<String, Map<Long, Long>>)
                                        stringObjectMap.get("comparisonMap");
                                // If the mapping or the period row is missing, the card keeps the
                                // row's own period in its header.
                                if (periodRow != null && comparisonMap != null && comparisonMap.get("yoy") != null) {
                                    // 期间映射值存在
                                    Map<Long, Long> periodToYMap = comparisonMap.get("yoy");
                                    // 当前期间值
                                    Long yPeriod = periodToYMap.get(next.getLong(periodField));
                                    // 添加上年同期表头期间
                                    periodRow.value = yPeriod;
                                    // 防止存在相同同期
                                    Map<Object, Object> unConvertMap = unConvertDataMap.computeIfAbsent(
                                            periodDimension, key -> new HashMap<>(10));
                                    // The mapped period is queued for display lookup; putIfAbsent
                                    // queues a period shared by several rows only once, with the
                                    // id itself as placeholder.
                                    unConvertMap.putIfAbsent(periodRow.value, periodRow.value);
                                }
                            }
                            // The same steps apply to a previous-period field, using the "qoq"
                            // map.
                            if (valueType == FasindexConfig.ValueTypeEnum.C_06) {
                                // 上期
                                // 当前期间类型为环比，处理上期值、期间
                                Map<String, Map<Long, Long>> comparisonMap = (Map<String, Map<Long, Long>>)
                                        stringObjectMap.get("comparisonMap");
                                if (periodRow != null && comparisonMap != null && comparisonMap.get("qoq") != null) {
                                    // 期间映射值存在
                                    Map<Long, Long> periodToQMap = comparisonMap.get("qoq");
                                    // 当前期间值
                                    Long qPeriod = periodToQMap.get(next.getLong(periodField));
                                    // 添加上期表头期间
                                    periodRow.value = qPeriod;
                                    // 防止存在相同上期
                                    Map<Object, Object> unConvertMap = unConvertDataMap.computeIfAbsent(
                                            periodDimension, key -> new HashMap<>(10));
                                    unConvertMap.putIfAbsent(periodRow.value, periodRow.value);
                                }
                            }
                        } else {
                            // A plain FasindexParam ignores the argument and returns its own type,
                            // while FasindexParamOriginalCompose maps the row's period back to the
                            // merged task that asked for it; 0L is passed when there is no period
                            // field.
                            cardDataResult.setValueType(StringUtils.isEmpty(periodField) ?
                                    fasindexParam.getValueType(0L) :
                                    fasindexParam.getValueType(next.getLong(periodField)));
                        }
                        index++;
                    }
                }
            } while (subRowIndex != 0 && subRowIndex % stepCount == 0);
        } else if (stringObjectMap.get("code") != null
                && StringUtils.isNotEmpty(stringObjectMap.get("code").toString())) {
            // A non-empty code without a cache id is logged and rethrown with the returned
            // message.
            String message = (String) stringObjectMap.get("message");
            SchemaExecutorLogger.error(message);
            throw new KDBizException(message);
        }

    }

    /**
     * 判断值是否无效
     *
     * @param value 需要判断的值
     * @return true：无效，false：有效
     */
    private boolean isInvalid(Object value) {
        // Any value whose string form is "0", such as Long 0 or the string "0", counts as empty;
        // "00" or 0.0 do not.
        return "0".equals(String.valueOf(value));
    }

    /**
     * 分组指标参数，分组指标需要一次性计算，分开计算的指标需要单独计算
     */
    private class FasindexParam {
        // 参数
        public Map<Long, Object[]> paramMap;
        // 当前参数获取到的指标类型
        public FasindexConfig.ValueTypeEnum valueType;
        // 期间维
        public Long periodDimensionId;
        // 用于缓存同期函数，减少同期计算
        public Map<Long, Object[]> processedParamMap;

        /**
         * 获取指标参数，原始值、同比期间、环比期间
         *
         * @return 指标参数
         */
        public Map<Long, Object[]> getParam() {
            // Previous-year and previous-period tasks query original values over shifted periods;
            // the shifted map is cached in processedParamMap because getParam runs repeatedly, for
            // example once per row in FasindexParamOriginalCompose.getValueType.
            if (valueType == FasindexConfig.ValueTypeEnum.C_05 || valueType == FasindexConfig.ValueTypeEnum.C_06) {
                if (processedParamMap != null) {
                    return processedParamMap;
                }
                // 同比环比，需要计算对应期间的value
                Map<Long, Object[]> newParamMap = new HashMap<>();
                // The copy leaves paramMap untouched, so only the period entry differs from the
                // unshifted parameters.
                newParamMap.putAll(paramMap);
                Object[] periodIds = newParamMap.get(periodDimensionId);
                // A missing or empty period entry is rejected with a localized business error,
                // since there are no periods to shift.
                if (periodIds == null || periodIds.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("上年同期和上期，必须设置期间值",
                            "FasindexExecutor_0", "data-idi-core"));
                }
                Set<Long> newPeriodIdSet;
                // C_05 maps each period to the same period of the previous year, C_06 to the
                // previous period; both return a set, so periods that map to the same target
                // collapse into one.
                if (valueType == FasindexConfig.ValueTypeEnum.C_05) {
                    // 同比
                    newPeriodIdSet = FasindexHelper.samePeriodOnPreviousYear(periodDimensionId, periodIds);
                } else {
                    // 环比
                    newPeriodIdSet = FasindexHelper.previousPeriod(periodDimensionId, periodIds);
                }
                // 更新期间值，作为参数值
                Object[] newPeriodIds = newPeriodIdSet.toArray(new Object[0]);
                newParamMap.put(periodDimensionId, newPeriodIds);
                processedParamMap = newParamMap;

                return newParamMap;
            }
            // Every other type uses the parameters unchanged.
            return paramMap;
        }

        /**
         * 获取比较类型
         *
         * @return 比较类型
         */
        public Map<String, Object> getComparison() {
            // Previous-year and previous-period tasks ask for comparison "00", the plain original
            // value over their shifted periods; other types send their own type code.
            Map<String, Object> comparison = new HashMap<>(1);
            comparison.put("comparisonType", (valueType == FasindexConfig.ValueTypeEnum.C_05 ||
                    valueType == FasindexConfig.ValueTypeEnum.C_06) ? "00" : valueType.getType());
            return comparison;
        }

        /**
         * 指标结果value字段，因为同环比在一起，所以返回集合
         *
         * @param fasindexField 指标number
         * @return 获取的字段集合
         */
        public List<String> valueField(String fasindexField) {
            // 指标值字段前缀需要根据值类型拼接
            List<String> valueField = new ArrayList<>(2);
            // C_00, C_05 and C_06 read the original-value column "_index_" plus the indicator
            // number; other types read "_C" plus their type code plus "_", independent of the
            // number.
            String field = (valueType == FasindexConfig.ValueTypeEnum.C_05 ||
                    valueType == FasindexConfig.ValueTypeEnum.C_06 ||
                    valueType == FasindexConfig.ValueTypeEnum.C_00) ? ("_index_" + fasindexField) :
                    ("_C" + valueType.getType() + '_');
            valueField.add(field);
            return valueField;
        }

        /**
         * 获取值对应的类型
         *
         * @param periodId 期间id
         * @return 值类型
         */
        public FasindexConfig.ValueTypeEnum getValueType(Object periodId) {
            // A plain task holds a single type, so the argument is ignored.
            return this.valueType;
        }

        @Override
        public String toString() {
            return "FasindexParam{" +
                    "paramMap=" + paramToString(paramMap) +
                    ", valueType=" + valueType +
                    ", periodDimensionId=" + periodDimensionId +
                    ", processedParamMap=" + paramToString(processedParamMap) +
                    '}';
        }

        /**
         * 参数map转字符串
         *
         * @param printParamMap 需要输出的参数map
         * @return string
         */
        protected String paramToString(Map<Long, Object[]> printParamMap) {
            // Builds a compact log form such as {7=[a,b],9=[c]}: each array's trailing comma
            // becomes ']' and the final comma becomes '}'.
            final StringBuilder mapBuilder = new StringBuilder();
            mapBuilder.append('{');
            // A null map prints as "{}".
            if (printParamMap != null) {
                for (Map.Entry<Long, Object[]> longEntry : printParamMap.entrySet()) {
                    mapBuilder.append(longEntry.getKey()).append('=').append('[');
                    for (Object o : longEntry.getValue()) {
                        mapBuilder.append(o).append(',');
                    }
                    mapBuilder.setCharAt(mapBuilder.length() - 1, ']');
                    mapBuilder.append(',');
                }
                mapBuilder.setCharAt(mapBuilder.length() - 1, '}');
            } else {
                mapBuilder.append('}');
            }
            return mapBuilder.toString();
        }
    }

    /**
     * 同环比参数
     */
    private class FasindexParamYQCompose extends FasindexParam {
        // 同环比的子指标参数
        public List<FasindexParam> yorqFasindexParamList;
        // 同环比中原有的类型
        public List<FasindexParam> originalList;
        // 字段与类型的映射
        private Map<String, FasindexConfig.ValueTypeEnum> valueFieldToTypeMap;

        private FasindexParamYQCompose() {
            super();
        }

        /**
         * 获取指标参数
         *
         * @return 参数
         */
        @Override
        public Map<Long, Object[]> getParam() {
            // The composed query uses the unshifted parameters; previous-year and previous-period
            // values are read from the "_yoy_" and "_qoq_" columns of the same result.
            return paramMap;
        }

        /**
         * 获取比较类型
         *
         * @return 比较类型
         */
        @Override
        public Map<String, Object> getComparison() {
            Map<String, Object> comparison = new HashMap<>(1);
            StringBuilder comparisonType = new StringBuilder();
            // The comparison type lists each comparison sub-task's type code in list order, joined
            // by commas, so codes A and B give "A,B".
            for (FasindexParam fasindexParam : yorqFasindexParamList) {
                comparisonType.append(fasindexParam.valueType.getType()).append(',');
            }
            comparison.put("comparisonType", comparisonType.substring(0, comparisonType.length() - 1));
            return comparison;
        }

        /**
         * 重写获取值字段
         *
         * @param fasindexField 指标number
         * @return 值字段集合
         */
        @Override
        public List<String> valueField(String fasindexField) {
            List<String> valueFieldList = new ArrayList<>(10);
            // The field-to-type map is rebuilt on every call, so valueField must run before
            // getValueType for the same task; queryFasindexData calls it once per row before
            // reading any type.
            valueFieldToTypeMap = new HashMap<>(10);
            // 根据指标排序
            Object[] array = new Object[7];

            // 枚举排序，将同比放在环比前，每个指标的同比包含上年同期，环比包含上期
            // 00在最前，就是原始值
            // {0,5,2,1,6,4,3}
            Map<FasindexConfig.ValueTypeEnum, Integer> indexMap = getValueSort();

            // 同比环比自身的子类型赋值字段
            for (FasindexParam fasindexParam : yorqFasindexParamList) {
                // Each sub-task contributes its own single field, placed in the slot getValueSort
                // assigns to its type.
                List<String> fieldList = fasindexParam.valueField(fasindexField);
                // 记录字段与类型的映射
                valueFieldToTypeMap.put(fieldList.get(0), fasindexParam.valueType);
                int index = indexMap.get(fasindexParam.valueType);
                array[index] = fieldList;
            }

            // Original types map to columns of the composed query: C_00 to "_index_", C_05 to
            // "_yoy_" and C_06 to "_qoq_", each followed by the indicator number.
            if (originalList != null) {
                for (FasindexParam fasindexParam : originalList) {
                    switch (fasindexParam.valueType) {
                        case C_00:
                            List<String> fieldList = fasindexParam.valueField(fasindexField);
                            int index = indexMap.get(fasindexParam.valueType);
                            array[index] = fieldList;
                            valueFieldToTypeMap.put(fieldList.get(0), fasindexParam.valueType);
                            break;
                        case C_05:
                            // 原先选择的是上年同期，模拟上年同期
                            String yoyField = "_yoy_" + fasindexField;
                            List<String> yoyFieldList = new ArrayList<>(2);
                            yoyFieldList.add(yoyField);
                            int yIndex = indexMap.get(fasindexParam.valueType);
                            array[yIndex] = yoyFieldList;
                            valueFieldToTypeMap.put(yoyField, fasindexParam.valueType);
                            break;
                        case C_06:
                            // 原先选择的是上期，模拟上期
                            String qoqField = "_qoq_" + fasindexField;
                            List<String> qoqFieldList = new ArrayList<>(2);
                            qoqFieldList.add(qoqField);
                            int qIndex = indexMap.get(fasindexParam.valueType);
                            array[qIndex] = qoqFieldList;
                            valueFieldToTypeMap.put(qoqField, fasindexParam.valueType);
                            break;
                        default:
                            break;
                    }
                }
            }
            // 按排序合并字段
            for (Object o : array) {
                // Slots are merged in sort order and empty ones skipped; for number x, originals
                // C_00 and C_05 with sub-task C_01 give "_index_x", "_yoy_x", then the C_01 field.
                if (o != null) {
                    List<String> fieldList = (List<String>) o;
                    valueFieldList.addAll(fieldList);
                }
            }
            return valueFieldList;
        }

        /**
         * 枚举排序，将同比放在环比前，每个指标的同比包含上年同期，环比包含上期
         *
         * @return 枚举排序索引
         */
        private Map<FasindexConfig.ValueTypeEnum, Integer> getValueSort() {
            // 枚举排序
            Map<FasindexConfig.ValueTypeEnum, Integer> map = new HashMap<>();
            // 00在最前，就是原始值
            map.put(FasindexConfig.ValueTypeEnum.C_00, 0);
            // 同比
            map.put(FasindexConfig.ValueTypeEnum.C_05, 1);  // 上年同期
            // Within the year-on-year block C_02 comes before C_01, and within the
            // period-on-period block C_04 comes before C_03.
            map.put(FasindexConfig.ValueTypeEnum.C_02, 2);
            map.put(FasindexConfig.ValueTypeEnum.C_01, 3);
            // 环比
            map.put(FasindexConfig.ValueTypeEnum.C_06, 4);  // 上期
            map.put(FasindexConfig.ValueTypeEnum.C_04, 5);
            map.put(FasindexConfig.ValueTypeEnum.C_03, 6);
            return map;
        }

        /**
         * 通过值字段获取值类型
         *
         * @param valueField 值字段
         * @return 值类型
         */
        @Override
        public FasindexConfig.ValueTypeEnum getValueType(Object valueField) {
            // A field not produced by the latest valueField call gives null.
            return valueFieldToTypeMap.get((String) valueField);
        }

        @Override
        public String toString() {
            return "FasindexParamYQCompose{" +
                    "yorqFasindexParamList=" + yorqFasindexParamList +
                    ", originalList=" + originalList +
                    ", valueFieldToTypeMap=" + valueFieldToTypeMap +
                    ", param=" + paramToString(paramMap) +
                    '}';
        }
    }

    /**
     * 原始值、上年同期、上期合并成一次原始值(00)计算
     */
    private class FasindexParamOriginalCompose extends FasindexParam {
        // 合并计算的参数
        public List<FasindexParam> composeList;

        private FasindexParamOriginalCompose() {
            super();
        }

        /**
         * 获取指标参数
         *
         * @return 参数
         */
        @Override
        public Map<Long, Object[]> getParam() {
            // Non-period filters come from the first merged task; the period entry is the
            // concatenation of every task's own periods, shifted ones included, so C_00 with [p2]
            // and C_05 shifted to [p1] give [p2, p1], keeping duplicates.
            Map<Long, Object[]> templateParamMap = composeList.get(0).getParam();
            Map<Long, Object[]> paramMap = new HashMap<>();
            paramMap.putAll(templateParamMap);
            // 更新期间集合
            List<Object> periodList = new ArrayList<>(10);
            for (int i = 0; i < composeList.size(); i++) {
                Object[] periodIds = composeList.get(i).getParam().get(periodDimensionId);
                // 收集期间值
                if (periodIds != null) {
                    for (Object o : periodIds) {
                        periodList.add(o);
                    }
                }
            }
            paramMap.put(periodDimensionId, periodList.toArray(new Object[0]));
            return paramMap;
        }

        /**
         * 获取比较类型
         *
         * @return 比较类型
         */
        @Override
        public Map<String, Object> getComparison() {
            Map<String, Object> comparison = new HashMap<>(1);
            // One original-value query covers all merged tasks because the shifted periods are
            // already in the filter.
            comparison.put("comparisonType", "00");
            return comparison;
        }

        /**
         * 指标结果value字段，因为同环比在一起，所以返回集合
         *
         * @param fasindexField 指标number
         * @return 获取的字段集合
         */
        @Override
        public List<String> valueField(String fasindexField) {
            List<String> valueFieldList = new ArrayList<>(2);
            valueFieldList.add("_index_" + fasindexField);
            return valueFieldList;
        }

        /**
         * 获取期间对应的值类型
         *
         * @param periodId 期间id
         * @return 值类型
         */
        @Override
        public FasindexConfig.ValueTypeEnum getValueType(Object periodId) {
            // 根据期间获取指标类型
            // 可能有多个期间，找到对应的指标类型
            for (FasindexParam fasindexParam : composeList) {
                // The row's period is matched by string form, so a Long and its string equal; the
                // first task in list order that holds it decides the type, so a period both
                // current and shifted resolves to the earlier task.
                Object[] periodIds = fasindexParam.getParam().get(periodDimensionId);
                for (Object id : periodIds) {
                    if (Objects.equals(String.valueOf(periodId), String.valueOf(id))) {
                        return fasindexParam.getValueType(periodId);
                    }
                }
            }
            // A period held by no merged task is a business error that names the period.
            throw new KDBizException("not find valuetype, periodid:" + periodId);
        }

        @Override
        public String toString() {
            return "FasindexParamOriginalCompose{" +
                    "composeList=" + composeList +
                    ", periodDimensionId=" + periodDimensionId +
                    '}';
        }
    }

    /**
     * 将不同的指标类型存在组中
     *
     * @param valueTypeList 值类型集合
     * @param params        参数
     * @param periodDim     期间维度
     * @return 参数集合
     */
    private List<FasindexParam> processValueType(List<FasindexConfig.ValueTypeEnum> valueTypeList, Map<Long, Object[]> params,
                                                 FasindexConfig.DimensionValue periodDim) {
        // Each requested type gets its own FasindexParam holding a copy of the shared parameters.
        List<FasindexParam> paramList = new ArrayList<>(valueTypeList.size());
        // 用于保存原始值、上年同期和上期
        List<FasindexParam> originalParamList = new ArrayList<>(3);
        boolean hasYOY = false;
        boolean hasQOQ = false;
        for (FasindexConfig.ValueTypeEnum valueTypeEnum : valueTypeList) {
            FasindexParam fp = new FasindexParam();
            fp.valueType = valueTypeEnum;
            Map<Long, Object[]> paramMap = new HashMap<>(params.size());
            paramMap.putAll(params);
            fp.paramMap = paramMap;
            // C_00, C_05 and C_06 are original-value kinds and are set aside; C_05 and C_06 read
            // periodDim here, so a period dimension must be configured when they are requested.
            if (valueTypeEnum == FasindexConfig.ValueTypeEnum.C_05 || valueTypeEnum == FasindexConfig.ValueTypeEnum.C_06 || valueTypeEnum == FasindexConfig.ValueTypeEnum.C_00) {
                if (valueTypeEnum != FasindexConfig.ValueTypeEnum.C_00) {
                    // 同期和上期，需要获取期间维度
                    fp.periodDimensionId = periodDim.getDimensionId();
                }
                originalParamList.add(fp);
            } else {
                // All other types go straight to paramList; C_01 or C_02 mark a year-on-year
                // request and C_03 or C_04 a period-on-period one.
                if (valueTypeEnum == FasindexConfig.ValueTypeEnum.C_01 || valueTypeEnum == FasindexConfig.ValueTypeEnum.C_02) {
                    hasYOY = true;
                }
                if (valueTypeEnum == FasindexConfig.ValueTypeEnum.C_03 || valueTypeEnum == FasindexConfig.ValueTypeEnum.C_04) {
                    hasQOQ = true;
                }
                paramList.add(fp);
            }

        }

        // Original kinds are split by family only when exactly one comparison family is present,
        // or combined among themselves when none is; with both families, or with no original
        // kinds, everything goes into one FasindexParamYQCompose below.
        if (!originalParamList.isEmpty() && (!hasYOY || !hasQOQ)) {
            // For example [C_00, C_01, C_06] becomes one composed task holding C_01 with original
            // C_00, plus C_06 as its own task.
            if (hasYOY && !hasQOQ) {
                // 选择了同比，将原始值和同比放在一起
                // 组成一个新的params，里面有原始值和同比值
                // 原始值的同比放在一个任务中，然后任务里面的同比独立出来
                return composeParam(params, paramList, originalParamList,
                        candidate -> candidate.valueType == FasindexConfig.ValueTypeEnum.C_05 ||
                                candidate.valueType == FasindexConfig.ValueTypeEnum.C_00);
            } else if (hasQOQ && !hasYOY) {
                // 选择了环比，将原始值和环比放在一起单独计算
                return composeParam(params, paramList, originalParamList,
                        candidate -> candidate.valueType == FasindexConfig.ValueTypeEnum.C_06 ||
                                candidate.valueType == FasindexConfig.ValueTypeEnum.C_00);
            } else {
                // 该类型没有同比环比，则直接将原始值的值提出来进行计算
                if (paramList.isEmpty() && originalParamList.size() > 1) {
                    // 多条原始值类型，合并成一次计算
                    FasindexParamOriginalCompose compose = new FasindexParamOriginalCompose();
                    // Every merged task gets the period dimension, C_00 included, because the
                    // merged getParam and getValueType read period values from each of them;
                    // [C_00, C_05] thus runs as one query over current and previous-year periods.
                    for (FasindexParam fasindexParam : originalParamList) {
                        fasindexParam.periodDimensionId = periodDim.getDimensionId();
                    }
                    compose.composeList = originalParamList;
                    compose.periodDimensionId = periodDim.getDimensionId();
                    paramList.add(compose);
                } else {
                    // A single original kind, or originals next to types outside C_01 to C_04, run
                    // as separate tasks.
                    paramList.addAll(originalParamList);
                }
                return paramList;
            }
        }

        // 所有的值放在一起计算
        FasindexParamYQCompose compose = new FasindexParamYQCompose();
        // The composed task reuses params itself rather than a copy; for [C_01, C_03] originalList
        // is empty and only comparison columns are read.
        compose.paramMap = params;
        compose.yorqFasindexParamList = paramList;
        compose.originalList = originalParamList;
        // 同环比原始值类型的集合
        List<FasindexParam> newParamList = new ArrayList<>(2);
        newParamList.add(compose);
        return newParamList;
    }

    /**
     * 参数组合，selector中为满足条件的新参数
     *
     * @param params            参数
     * @param paramList         原明细参数集合
     * @param originalParamList 原环比或同比集合
     * @param selector          新选择指标规则
     * @return 新的参数
     */
    private List<FasindexParam> composeParam(Map<Long, Object[]> params, List<FasindexParam> paramList,
                                             List<FasindexParam> originalParamList, Function<FasindexParam, Boolean> selector) {
        // The composed task always comes first in the returned list, followed by any originals the
        // selector rejected.
        List<FasindexParam> newParamList = new ArrayList<>(2);
        FasindexParamYQCompose compose = new FasindexParamYQCompose();
        compose.paramMap = params;
        compose.yorqFasindexParamList = paramList;
        List<FasindexParam> yParamList = new ArrayList<>();
        List<FasindexParam> otherParamList = new ArrayList<>();
        for (Iterator<FasindexParam> iterator = originalParamList.iterator(); iterator.hasNext(); ) {
            FasindexParam fp = iterator.next();
            // Originals the selector accepts are read as extra columns of the comparison query;
            // the rest, such as C_06 in a year-on-year request, stay standalone tasks that query
            // their shifted periods themselves.
            if (selector.apply(fp)) {
                yParamList.add(fp);
            } else {
                otherParamList.add(fp);
            }
        }
        compose.originalList = yParamList;
        newParamList.add(compose);
        newParamList.addAll(otherParamList);
        return newParamList;
    }

}
