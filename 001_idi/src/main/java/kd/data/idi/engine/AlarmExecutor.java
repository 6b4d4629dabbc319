/*
 * Runs a duplicate-bill alarm check for one decision. It reads the alarm's filter rows and fills
 * each row with a value taken from the bill being checked. It then queries other bills of the same
 * entity type that meet those conditions, and reports any matches as an alarming result with a
 * hover table. execute stores the bill, its metadata, an entry-field map and the context in
 * instance fields, then hands the rows and this executor to AlarmFormula; the public executeFilter
 * and logicCalculate produce and combine match maps. Every match map is keyed by matched bill id,
 * and each value maps an entry name to the ids of matching entry rows; that inner map is empty
 * when the match came from header conditions only.
 */
package kd.data.idi.engine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.statistics.AlarmHoverSettingRow;
import kd.data.idi.engine.ai.service.ISimilarService;
import kd.data.idi.util.IDIDateUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * Holds the state of one execute call in instance fields, so one instance running two checks at
 * once would mix their bills and metadata.
 */
public class AlarmExecutor implements DecisionExecutor {

    /**
     * Maps every property name of every entry type to that entry's key, so checkRepetition can
     * send a filter row to the entry that owns its field; a name shared by two entries keeps
     * whichever entry the loop saw last.
     */
    private Map<String, String> entryMarkMap;

    /**
     * These three fields and entryMarkMap are set by execute before AlarmFormula is created;
     * executeFilter passes them on to checkRepetition, so calling it before execute would pass
     * nulls.
     */
    private MainEntityType billType;
    private DynamicObject billObj;
    private SchemaContext context;

    /**
     * Entry id read back from a query row that checkSameEntityIds skips instead of recording it as
     * a matching entry row.
     */
    private static final Long ZERO = 0L;

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        //警戒线未配置时直接跳过规则执行
        AlarmConfig alarmConfig = decision.getAlarm();
        // A decision without alarm settings yields no result at all, rather than a green one.
        if(alarmConfig == null)
            return null;
        FilterCondition filterCondition = alarmConfig.getFilterCondition();
        // An alarm with no filter rows is rejected outright, since no history bills could be
        // picked out.
        if(filterCondition == null || filterCondition.getFilterRow() == null || filterCondition.getFilterRow().isEmpty())
        {
            throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据", "AlarmExecutor_1", "data-idi-core"));
        }
        // Current bill whose field values become the filter values for every query below.
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);

        MainEntityType billType = (MainEntityType)EntityMetadataCache.getDataEntityType(context.getEntityType());

        Map<String, EntityType> allEntities = billType.getAllEntities();
        Map<String,String> entryMarkMap = new HashMap<>(50);
        //按分录mark值是否在分录对应字段中来判断是否为分录字段或者分录本身mark
        for(Map.Entry<String,EntityType> typeEntry : allEntities.entrySet()){
            // Only entry types contribute, so header fields are absent from the map and rows on
            // them stay on the main entity.
            if(typeEntry.getValue() instanceof EntryType){
                for(IDataEntityProperty property : typeEntry.getValue().getProperties()){
                    entryMarkMap.put(property.getName(),typeEntry.getKey());
                }
            }
        }

        List<SimpleFilterRow> rows = filterCondition.getFilterRow();

        // Must happen before createFormula, because the formula receives this executor and
        // executeFilter reads these fields.
        this.entryMarkMap = entryMarkMap;
        this.billType = billType;
        this.billObj = billObj;
        this.context = context;
        AlarmFormula formula = AlarmFormula.createFormula(rows,this);

        // An empty map means no duplicate was found by any combination of rows.
        Map<Object,Map<String,Set<Object>>> sameIdMap = formula.calculate();
        SchemaExecutorLogger.info(decision.getName() + "\n sameId match count:" + sameIdMap.size());
        // Only the first 30 entries are logged to keep the log line bounded; the full map is still
        // used below.
        Map<Object, Map<String, Set<Object>>> collect = sameIdMap.entrySet().stream().limit(30L)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        SchemaExecutorLogger.info(decision.getName() + "\n sameIdMap structure: "+ IDIJSONUtils.toJsonString(collect));
        //根据配置判断处理
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        DeductionGrade deductionGrade = new DeductionGrade(context);
        // Any match at all deducts the full 100 and no match deducts 0; there is no partial grade.
        if(!sameIdMap.isEmpty()){
            DecisionFrontEndResult decisionFrontEndResult = getDecisionFrontEndResult(alarmConfig, context, sameIdMap);
            result.setFrontEndResult(decisionFrontEndResult);
            // 发生重复或疑似重复
            result.setShowText(alarmConfig.getFailText());
            result.setStatus("alarming");
            // checkVote turns on the result's one-vote-veto flag in addition to the alarming
            // status.
            if(alarmConfig.isCheckVote())
            {
                result.setOneVoteVeto(true);
            }
            deductionGrade.deduct(100);
        }
        else {
            //无重复
            result.setShowText(alarmConfig.getSuccessText());
            result.setStatus("green");
            deductionGrade.deduct(0);
        }
        result.setDeductPercent(deductionGrade.getValue());
        return result;
    }

    /**
     * Splits rows into groups and unions the matches of all groups. A group ends with the first
     * row whose logic is "1", and that row is included. For example, logic codes 0,0,1,0 on rows
     * r1..r4 give the groups [r1,r2,r3] and [r4]; checkRepetition then combines the rows inside
     * each group. "1" is the same code that logicCalculate treats as union.
     */
    public Map<Object,Map<String,Set<Object>>> executeFilter(List<SimpleFilterRow> rows){
        List<List<SimpleFilterRow>> allFilters = new ArrayList<>(10);
        List<SimpleFilterRow> leftOrFilter = new ArrayList<>(10);
        for (SimpleFilterRow row : rows) {
            leftOrFilter.add(row);
            if(row.getLogic().equals("1")){
                allFilters.add(leftOrFilter);
                leftOrFilter = new ArrayList<>(10);
            }
        }
        // Rows after the last "1" form a final group of their own.
        if(!leftOrFilter.isEmpty()){
            allFilters.add(leftOrFilter);
        }
        Map<Object,Map<String,Set<Object>>> sameIdMap = new HashMap<>(10);
        for (List<SimpleFilterRow> filterRows : allFilters) {
            // Each group is checked on its own against the same bill and metadata fields set by
            // execute.
            Map<Object,Map<String,Set<Object>>> idMap = checkRepetition(filterRows,entryMarkMap,billType,billObj,context);
            if(!idMap.isEmpty()){
                for (Map.Entry<Object, Map<String, Set<Object>>> entry : idMap.entrySet()) {
                    // A bill not seen yet, or seen only through header matches (empty map), takes
                    // the new group's entry map as it is.
                    if(sameIdMap.get(entry.getKey()) == null || sameIdMap.get(entry.getKey()).isEmpty()){
                        sameIdMap.put(entry.getKey(),entry.getValue());
                    }else {
                        Map<String, Set<Object>> entryMap = sameIdMap.get(entry.getKey());
                        // Otherwise entry-id sets are merged per entry name, and the sets already
                        // held are extended in place.
                        for (Map.Entry<String, Set<Object>> entityEntry : entry.getValue().entrySet()) {
                            if(entryMap.get(entityEntry.getKey()) == null){
                                entryMap.put(entityEntry.getKey(),entityEntry.getValue());
                            }else{
                                entryMap.get(entityEntry.getKey()).addAll(entityEntry.getValue());
                            }
                        }
                    }
                }
            }
        }
        return sameIdMap;
    }

    /**
     * Builds the hover table: one title row, then rows for at most three matched bills, newest
     * createtime first. A bill whose matches include entry ids gets one row per matching entry
     * row; any other bill gets one row of header values. The custom parameters still carry every
     * matched bill id, not only the ones shown.
     */
    private DecisionFrontEndResult getDecisionFrontEndResult(AlarmConfig alarmConfig, SchemaContext context, Map<Object, Map<String, Set<Object>>> sameIdMap) {
        MainEntityType billType = (MainEntityType) EntityMetadataCache.getDataEntityType(context.getEntityType());
        // Base data is labelled by its number field and bills by billno; this text becomes the
        // link label in the first column.
        final String noOrNumberField = billType instanceof BasedataEntityType ? "number" : "billno";

        Set<Object> billIds = sameIdMap.keySet();
        //按创建时间倒序取前三张单据
        List<DynamicObject> firstThreeBillSByCreateTime = BusinessDataServiceHelper.loadFromCache(billIds.toArray(), context.getEntityType())
                .values().stream()
                .sorted(Comparator.comparing(bill -> {
                    Date createTime = bill.getDate("createtime");
                    return createTime != null ? createTime.getTime() : -1L;
                }, Comparator.reverseOrder()))
                .limit(3)
                .collect(Collectors.toList());
        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
        // 列头
        List<String> headTitleList = new ArrayList<>();
        // The first column is the bill-number link, and the rest follow the hover settings in
        // order, using the custom display name when it is set.
        headTitleList.add(ResManager.loadKDString("疑似重复单据编号", "AlarmExecutor_4", "data-idi-core"));
        headTitleList.addAll(
                alarmConfig.getHoverSetting().stream()
                .map(row -> StringUtils.isNotEmpty(row.getDisplayName()) ? row.getDisplayName() : row.getPropDisplayName())
                .collect(Collectors.toList()));
        frontEndResult.setHeadTitleList(headTitleList);

        // 表头字段（格式：字段编码）
        List<String> headFieldNumbers = new ArrayList<>();

        // 分录（按行拆开展示，每行一条记录，key:分录名称，value:该分录下的字段编码）
        Map<String, List<String>> entryNumbers = new LinkedHashMap<>();
        for (AlarmHoverSettingRow alarmHoverSettingRow : alarmConfig.getHoverSetting()) {
            String propName = alarmHoverSettingRow.getPropName();
            // Only the first path segment decides placement. If it names an entry property of the
            // bill, the field is shown per entry row; otherwise it is a header value. For example,
            // "entry1.qty" goes under entry1 when entry1 is an entry, and "amount" goes to
            // headFieldNumbers.
            String firstName = propName.split("\\.")[0];
            //判断是否为分录属性
            DynamicProperty firstLevelOfProperty = billType.getProperty(firstName);
            if (firstLevelOfProperty instanceof EntryProp) {
                List<String> values = entryNumbers.computeIfAbsent(firstName, key -> new ArrayList<>());
                // The same entry field listed twice in the hover settings is grouped only once.
                if (!values.contains(propName)) {
                    values.add(propName);
                }
            } else {
                headFieldNumbers.add(propName);
            }
        }

        for (DynamicObject bill : firstThreeBillSByCreateTime) {
            Long billId = bill.getLong("id");
            // Entry-id map recorded for this bill; it is empty or missing when the bill matched on
            // header conditions only.
            Map<String, Set<Object>> entryIdsMap = sameIdMap.get(billId);
            //分录
            if (!CollectionUtils.isEmpty(entryNumbers) && !CollectionUtils.isEmpty(entryIdsMap)) {
                for (Map.Entry<String, List<String>> currentEntryEntry : entryNumbers.entrySet()) {
                    String currentEntryNumber = currentEntryEntry.getKey();
                    Set<Object> sameEntryIds = entryIdsMap.get(currentEntryNumber);
                    if (CollectionUtils.isEmpty(sameEntryIds)) {
                        continue;
                    }
                    // Each matched entry row becomes its own table row, repeating the bill link
                    // and the header values.
                    for (Object sameEntryId : sameEntryIds) {
                        List<HoverContent> hoverContentOfRow = new ArrayList<>(10);
                        hoverContentOfRow.add(HoverContent.createHref(bill.getString(noOrNumberField), bill.get("id"), context.getEntityType()));
                        for (AlarmHoverSettingRow alarmHoverSettingRow : alarmConfig.getHoverSetting()) {
                            String propName = alarmHoverSettingRow.getPropName();
                            if (headFieldNumbers.contains(propName)) {
                                Object headFieldValue = ExecutorHelper.alarmGetValueAndNameByName(bill, propName, true).getValue();
                                HoverContent headFieldHoverContent = HoverContent.createText(ObjectUtils.isEmpty(headFieldValue) ? "" : headFieldValue.toString());
                                hoverContentOfRow.add(headFieldHoverContent);
                            } else {
                                // Only columns of the entry being listed are filled; columns of
                                // other entries get blank text so cells stay under their titles.
                                if (currentEntryNumber.equals(propName.split("\\.")[0])) {
                                    ExecutorHelper.ValueAndName entryValueAndName = ExecutorHelper.alarmGetValueAndNameByName(bill, propName, true);
                                    List<Object> values = (List<Object>) entryValueAndName.getValue();
                                    List<Object> entryIds = entryValueAndName.getEntryIds();
                                    Object value = null;
                                    if (!CollectionUtils.isEmpty(entryIds)) {
                                        // The value list and the entry-id list come back in the
                                        // same order, so the position of the matched entry id
                                        // picks this row's value.
                                        value = values.get(entryIds.indexOf(sameEntryId));
                                    }
                                    hoverContentOfRow.add(HoverContent.createText(value != null ? value.toString() : ""));
                                } else {
                                    hoverContentOfRow.add(HoverContent.createText(""));
                                }
                            }
                        }
                        frontEndResult.addHoverContent(hoverContentOfRow);
                    }

                }
            } else {
                //非分录
                List<HoverContent> hoverContentOfRow = new ArrayList<>(10);
                hoverContentOfRow.add(HoverContent.createHref(bill.getString(noOrNumberField), bill.get("id"), context.getEntityType()));
                for (AlarmHoverSettingRow alarmHoverSettingRow : alarmConfig.getHoverSetting()) {
                    String propName = alarmHoverSettingRow.getPropName();
                    // 获取表头字段值
                    if (headFieldNumbers.contains(propName)) {
                        String headFieldValue = (String) ExecutorHelper.alarmGetValueAndNameByName(bill, propName, true).getValue();
                        HoverContent headFieldHoverContent = HoverContent.createText(StringUtils.isNotEmpty(headFieldValue) ? headFieldValue : "");
                        hoverContentOfRow.add(headFieldHoverContent);
                    }
                }
                frontEndResult.addHoverContent(hoverContentOfRow);
            }

        }
        // Hands the entity number and all matched ids, not only the three shown, to the front end.
        Map<String, Object> customParamMap = new HashMap<>(2);
        customParamMap.put("entityNumber", context.getEntityType());
        customParamMap.put("sameBillIds", new ArrayList<>(billIds));
        frontEndResult.setCustomParamMap(customParamMap);
        return frontEndResult;
    }

    /**
     * 检查重复单据
     * @param filterRows 筛选行
     * @return map，重复单据的key及重复分录的key
     */
    private Map<Object,Map<String,Set<Object>>> checkRepetition(List<SimpleFilterRow> filterRows, Map<String,String> entryMarkMap, MainEntityType billType, DynamicObject billObj, SchemaContext context) {
        // Splits one group's rows by the entity that owns each field, checks the main entity first
        // and then each entry, and keeps only bills found by every part; any part finding nothing
        // ends the check with no matches.
        String entityName = billType.getName();
        Map<String,List<SimpleFilterRow>> entryMap = new LinkedHashMap<>(10);
        // Inserting the main entity first makes header conditions run before entry conditions,
        // since LinkedHashMap keeps insertion order.
        entryMap.put(entityName,new ArrayList<>(0));
        for (SimpleFilterRow filterRow : filterRows) {
            String fieldName = filterRow.getFieldName();
            String[] prop = fieldName.split("\\.");
            String key = entityName;
            // The first segment that names a property of some entry assigns the row to that entry;
            // a field whose segments name no entry property stays on the main entity.
            for (String s : prop) {
                if(entryMarkMap.get(s) != null){
                    key = entryMarkMap.get(s);
                    break;
                }
            }
            if(entryMap.get(key) == null){
                entryMap.put(key,new ArrayList<>(Collections.singletonList(filterRow)));
            }
            else {
                entryMap.get(key).add(filterRow);
            }
        }

        // Rows on the bill status field are passed over later when values are copied from the
        // current bill.
        String billStatusField = null;
        if(billType instanceof BillEntityType){
            billStatusField = ((BillEntityType)billType).getBillStatus();
        }
        IDataEntityType currentBillType = billObj.getDataEntityType();
        Map<String,IDataEntityProperty> fieldMap = null;
        // fieldMap stays null for other entity types, and getFullFieldName then returns field
        // names unchanged.
        if(currentBillType instanceof MainEntityType)
        {
            fieldMap = ((MainEntityType)currentBillType).getAllFields();
        }

        Map<Object,Map<String,Set<Object>>> lastSameIdMap = new HashMap<>(10);
        for (Map.Entry<String, List<SimpleFilterRow>> entry : entryMap.entrySet()) {
            //不同分录间是并级关联结果，一个空时提前终止
            if(entry.getValue() == null || entry.getValue().isEmpty()){
                continue;
            }
            boolean mainType = entityName.equals(entry.getKey());
            // The bill ids found so far are passed down to limit the query; the empty set on the
            // first pass means no limit.
            Map<Object, Map<String, Set<Object>>> tempSameIdMap = checkSameEntityIds(entry.getValue(), billStatusField, billObj, fieldMap, billType, mainType,context,lastSameIdMap.keySet(),entry.getKey());
            // Parts are joined by AND: once one part finds nothing, the whole group has no match.
            if (tempSameIdMap.isEmpty()) {
                lastSameIdMap = tempSameIdMap;
                break;
            }
            // Entry parts carry forward, for each surviving bill, the entry-id sets found by
            // earlier entry parts; header parts start from empty maps.
            if(!mainType) {
                for (Map.Entry<Object, Map<String, Set<Object>>> mapEntry : tempSameIdMap.entrySet()) {
                    Map<String, Set<Object>> lastMap = lastSameIdMap.get(mapEntry.getKey());
                    if (lastMap != null) {
                        mapEntry.getValue().putAll(lastMap);
                    }
                }
            }
            // Bills that this part did not find drop out here, because only this part's map is
            // kept.
            lastSameIdMap = tempSameIdMap;
        }

        return lastSameIdMap;
    }

    /***
     * 将筛选行转换为同字段不同值的根据多个字段的过滤条件
     */
    private Map<Object,Map<String,Set<Object>>> checkSameEntityIds(List<SimpleFilterRow> filterRows, String billStatusField, DynamicObject billObj, Map<String,IDataEntityProperty> fieldMap, MainEntityType billType, boolean mainType, SchemaContext context, Set<Object> lastSameIds, String entityName) {
        // Rewrites this part's rows with values from the current bill and runs one query. Header
        // rows become a single filter. Entry rows become one filter per entry row of the current
        // bill, and those filters are joined by OR. SIMILAR rows are taken out of the query and
        // checked afterwards by similar.
        Map<Object,Map<String,Set<Object>>> sameIdMap = new HashMap<>(10);
        //特殊处理筛选条件包含分录的情况，对于分录已保存的值的筛选行数量不一致(同一分录多个维度筛选)需要进行尽可能奇偶相同行分录内容的筛选，在这里拼接sql来实现(如:(A1=?&&B1=?)OR(A2=?&&B2=?)
        Map<String,List> entryValueMap = new HashMap<>(10);
        int entryCount = 0;
        Set<String> similarProps = new HashSet<>();

        for(int i =0;i<filterRows.size();i++){
            SimpleFilterRow filterRow = filterRows.get(i);
            String fieldName = filterRow.getFieldName();
            // Status-field rows keep the comparison and value configured in the alarm instead of
            // the current bill's value.
            if(StringUtils.isNotEmpty(billStatusField) && billStatusField.equals(fieldName)){
                continue;
            }
            String fullFieldName = getFullFieldName(fieldName,fieldMap,billType.getName());
            // A header field gives one value; an entry field gives a list with one value per entry
            // row of the current bill.
            Object fieldValue = ExecutorHelper.alarmGetValueAndNameByName(billObj,fullFieldName, false).getValue();
            SchemaExecutorLogger.info("field:" + fieldName + ", value:" + fieldValue);
            if(mainType){
                if("SIMILAR".equals(filterRow.getCompareType())){
                    similarProps.add(filterRow.getFieldName());
                    // Removing the row and stepping i back keeps the loop on the next row; the
                    // field is instead added to the select list for the similarity check.
                    filterRows.remove(i--);
                } else{
                    // The row object itself is rewritten with the current bill's value.
                    constrcutFilterRow(filterRow, fieldValue);
                }
            }else{
                if(fieldValue instanceof List){
                    entryValueMap.put(fieldName,(List)fieldValue);
                    // Each entry field's list has one element per entry row, so the size of the
                    // last list read serves as the row count for all fields of this entry.
                    entryCount = ((List)fieldValue).size();
                    // A current bill with no rows in this entry cannot be compared, so the check
                    // fails and names the entry.
                    if(entryCount == 0 && fullFieldName != null){
                        //分录为空
                        Map<String,EntityType> allEntities = billType.getAllEntities();
                        EntityType entityType = allEntities.get(fullFieldName.split("\\.")[0]);
                        //分录: %s不存在分录行，无法进行事件重复检查。
                        throw new KDBizException(String.format(ResManager.loadKDString("分录: %s不存在分录行，无法进行事件重复检查。", "AlarmExecutor_5", "data-idi-core"), entityType.getDisplayName()));
                    }

                }
            }
        }
        QFilter totalFilter = null;
        if(!mainType){
            //分录字段需要根据第一组中出现字段进行下标循环取值
            List<String> entryFieldValueList = new ArrayList<>(Math.max(10, entryCount));
            // Loop i walks the current bill's entry rows; for each one, every row in this part
            // takes the value at position i.
            for(int i=0;i<entryCount;i++){
                StringBuilder fieldValueSb = new StringBuilder();
                // Rows are cloned for each entry row, because constrcutFilterRow changes them in
                // place and each entry row needs its own values.
                List<SimpleFilterRow> collect = filterRows.stream().map(SimpleFilterRow::clone).collect(Collectors.toList());
                for (SimpleFilterRow filterRow : collect) {
                    Object value = entryValueMap.get(filterRow.getFieldName()).get(i);
                    // The signature lists field and value pairs, for example "qty-5,price-2,"; two
                    // entry rows with the same values give the same signature and add no second
                    // filter.
                    fieldValueSb.append(filterRow.getFieldName()).append("-").append(value==null?"":value).append(",");
                    constrcutFilterRow(filterRow, value);
                }
                if(!entryFieldValueList.contains(fieldValueSb.toString())){
                    entryFieldValueList.add(fieldValueSb.toString());
                } else {
                    continue;
                }

                FilterCondition filterCondition = new FilterCondition();
                filterCondition.setFilterRow(collect);
                FilterBuilder filterBuilder = new FilterBuilder(billType,filterCondition);
                try{
                    // A buildFilter error is logged and turned into a null filter, which then
                    // fails the check with the same message used for the header filter.
                    filterBuilder.buildFilter(false);
                }catch (Exception ex){
                    SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition), ex);
                    filterBuilder.setQFilter(null);
                }
                QFilter qFilter = filterBuilder.getQFilter();
                if(qFilter == null){
                    throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据", "AlarmExecutor_1", "data-idi-core"));
                }
                if(totalFilter == null){
                    totalFilter = qFilter;
                }
                else{
                    // Filters of different entry rows are ORed, so a bill matches when one of its
                    // entry rows meets every condition built from any one current entry row.
                    totalFilter = FilterUtil.combineFilter(totalFilter, qFilter, LogicOperate.OR);
                }
            }
        }
        else{
            FilterCondition filterCondition = new FilterCondition();
            filterCondition.setFilterRow(filterRows);
            FilterBuilder filterBuilder = new FilterBuilder(billType,filterCondition);
            try{
                filterBuilder.buildFilter(false);
            }catch (Exception ex){
                SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition), ex);
                filterBuilder.setQFilter(null);
            }
            totalFilter = filterBuilder.getQFilter();
            if(totalFilter == null){
                throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据", "AlarmExecutor_1", "data-idi-core"));
            }
        }
        if(context.getBillId() != null){
            // When the context has a bill id, the bill being checked is excluded by primary key so
            // it never matches itself.
            QFilter ignoreSelfBill = new QFilter(billType.getPrimaryKey().getName(),"!=",context.getBillId());
            totalFilter = FilterUtil.combineFilter(ignoreSelfBill, totalFilter);
        }
        if(lastSameIds != null && !lastSameIds.isEmpty()){
            // Restricts the query to bills found by earlier parts of the group.
            totalFilter = FilterUtil.combineFilter(totalFilter,new QFilter(billType.getPrimaryKey().getName(),"in",lastSameIds));
        }
        //需要查询相似字段时，直接查询所有符合基本条件的ID
        final String noOrNumberField = billType instanceof BasedataEntityType ? "number" : "billno";
        // The select list holds the number field, any SIMILAR fields, the entry id for entry
        // parts, and the bill id; the loop below can meet one bill on several result rows, each
        // with its own entry id.
        StringBuilder selectProperties = new StringBuilder(noOrNumberField);
        for(String similarProp :  similarProps){
            selectProperties.append(',').append(similarProp);
        }
        String entryName = null;
        if(!mainType){
            entryName = entityName+ ".id";
            selectProperties.append(',').append(entryName);
        }
        selectProperties.append(',').append("id");
        // No filter exists when an entry part produced no value lists; then no query runs and no
        // bill matches.
        if(totalFilter == null){
            return Collections.emptyMap();
        }
        DynamicObjectCollection sameBillList = QueryServiceHelper.query(context.getEntityType(), selectProperties.toString(), new QFilter[]{totalFilter});

        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("查询重复单据过滤条件：%s", "AlarmExecutor_2", "data-idi-core"), totalFilter));
        SchemaExecutorLogger.info("checkSameEntityIds match count:" + (sameBillList == null ? 0 : sameBillList.size()));
        if(sameBillList != null && !sameBillList.isEmpty()) {
            // With SIMILAR fields, only bills picked by similar are kept, and they are recorded
            // without entry ids.
            if(!similarProps.isEmpty()){
                List<Integer> similarTextList = similar(similarProps,billObj ,sameBillList);
                if (!similarTextList.isEmpty()) {
                    for (Integer integer : similarTextList) {
                        DynamicObject sameBill = sameBillList.get(integer);
                        sameIdMap.put(sameBill.get("id"), new HashMap<>(0));
                    }
                }
            } else {
                for (DynamicObject sameBill : sameBillList) {
                    Object pkId = sameBill.get("id");
                    if (mainType) {
                        sameIdMap.put(pkId, new HashMap<>(0));
                    } else {
                        Object value = sameBill.get(entryName);
                        // An entry id of 0 is not recorded as a matching entry row.
                        if (ZERO.equals(value)) {
                            continue;
                        }
                        // A bill met again on another result row adds that row's entry id to the
                        // same set under this entry's name.
                        Map<String, Set<Object>> entryMap = sameIdMap.get(pkId);
                        if (entryMap == null) {
                            entryMap = new HashMap<>(6);
                            entryMap.put(entityName, new HashSet<>(Collections.singletonList(value)));
                            sameIdMap.put(pkId, entryMap);
                        } else {
                            if (entryMap.get(entityName) == null) {
                                entryMap.put(entityName, new HashSet<>(Collections.singletonList(value)));
                            } else {
                                entryMap.get(entityName).add(value);
                            }
                        }
                    }
                }
            }
        }
        SchemaExecutorLogger.info("checkSameEntityIds result match count:" + sameIdMap.size());
        return sameIdMap;
    }

    /**
     * 构造筛选行值
     * @param filterRow 筛选行
     * @param fieldValue 字段值
     */
    private void constrcutFilterRow(SimpleFilterRow filterRow, Object fieldValue) {
        // Fills a filter row's value from the current bill's field value. IDI_BETWEEN_<n><M|W|C>
        // becomes a date range ending at the value, or an equality or null test for a value that
        // is not a date. Less, greater, their or-equal forms, today and yesterday keep what the
        // alarm configured. Every other comparison keeps its type but takes the bill's value, or
        // becomes ISNULL when that value is missing.
        Pattern pattern = Pattern.compile("^IDI_BETWEEN_([0-9]+)([MWC])$");
        DateFormat dateFormat = KDDateFormatUtils.getDateTimeFormat();
        Matcher matcher = pattern.matcher(filterRow.getCompareType());
        if(matcher.matches()){
            if(fieldValue instanceof Date){
                //当日期为特殊比较符时，根据情况转换为BETWEEN
                Date endDate = (Date) fieldValue;
                filterRow.setCompareType( CompareTypeEnum.BETWEEN.getId());
                // Group 1 is the count and group 2 the unit; for example, IDI_BETWEEN_2M on a date
                // gives a range from two months before the value up to the value itself.
                String d = matcher.group(1);
                String t = matcher.group(2);
                int dt = 1;
                if(!StringUtils.isEmpty(d)){
                    try{
                        // A count too large for int fails to parse, and the count stays 1.
                        dt = Integer.parseInt(d);
                    }catch (Throwable t1){}
                }
                Date beginDate;
                //前一个月、前两个月
                if("M".equals(t)){
                    beginDate = KDDateUtils.addMonths(endDate, -1 * dt);
                    //前一周、前两周
                }else if("W".equals(t)){
                    beginDate = KDDateUtils.addWeeks(endDate, -1 * dt);
                }
                // 本月，天数控制无效
                else if("C".equals(t)){
                    // C ignores the count and uses the whole calendar month containing the value.
                    beginDate = IDIDateUtils.getTheMonthStartTime(endDate);
                    endDate = IDIDateUtils.getTheMonthEndTime(endDate);
                }
                // 昨日、今日
                else {
                    beginDate = KDDateUtils.addDays(endDate, -1);
                }
                List<FilterValue> fvList = new ArrayList<>();
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(dateFormat.format(beginDate));
                fvList.add(filterValue);
                FilterValue filterValue1 = new FilterValue();
                filterValue1.setValue(dateFormat.format(endDate));
                fvList.add(filterValue1);
                filterRow.setValue(fvList);
            }
            else if (fieldValue == null || (fieldValue instanceof OrmLocaleValue && fieldValue.toString() == null)) {
                filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
                filterRow.setValue(Collections.emptyList());
            } else {
                // A value that is not a date, under a period comparison, falls back to exact
                // equality on its text.
                filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(fieldValue.toString());
                filterRow.setValue(Collections.singletonList(filterValue));
            }
        }
        else if(!CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())
                && !CompareTypeEnum.YESTERDAY.getId().equals(filterRow.getCompareType())
                && !CompareTypeEnum.LESS.getId().equals(filterRow.getCompareType())
                && !CompareTypeEnum.LESSOREQUAL.getId().equals(filterRow.getCompareType())
                && !CompareTypeEnum.GREATER.getId().equals(filterRow.getCompareType())
                && !CompareTypeEnum.GREATEROREQUAL.getId().equals(filterRow.getCompareType())
        ){
            // Empty strings count as missing values here, unlike in the period branch above.
            if (fieldValue == null || (fieldValue instanceof String && StringUtils.isEmpty((String)fieldValue)) || (fieldValue instanceof OrmLocaleValue && fieldValue.toString() == null)) {
                filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
                filterRow.setValue(Collections.emptyList());
            } else {
                FilterValue filterValue = new FilterValue();
                Object value;
                // For a list value only the first element is used; an empty list means the field
                // has no value and fails the check, naming the field.
                if(fieldValue instanceof List){
                    List mulValueList = (List)fieldValue;
                    if (mulValueList.isEmpty()) {
                        String error = ResManager.loadKDString("%s不存在值", "AlarmExecutor_3", "data-idi-core");
                        throw new KDBizException(String.format(error, filterRow.getFieldName()));
                    }
                    value = mulValueList.get(0);
                }
                else{
                    value = fieldValue;
                }
                filterValue.setValue(value.toString());
                filterRow.setValue(Collections.singletonList(filterValue));
            }
        }
    }

    /**
     * 根据字段名获取全路径字段名
     * @param fieldName 字段名
     */
    private String getFullFieldName(String fieldName, Map<String, IDataEntityProperty> fieldMap, String entityNumber) {
        // Prefixes a field with the names of the entities above it, stopping before the main
        // entity. A field whose property lies in subentry S under entry E becomes "E.S.field", and
        // a header field comes back unchanged. Without a field map, or for an empty name, the name
        // is returned as given.
        if(fieldMap == null || fieldMap.isEmpty() || StringUtils.isEmpty(fieldName)){
            return fieldName;
        }
        //父级字段缺失造成的无法筛选
        String onlyField = fieldName.indexOf('.') > 0 ? fieldName.substring(0,fieldName.indexOf('.')): fieldName;
        String fullFieldName = fieldName;
        IDataEntityProperty property = fieldMap.get(onlyField);
        IDataEntityType entityType = property.getParent();
        while (entityType != null && !entityNumber.equals(entityType.getName())){
            fullFieldName = entityType.getName() + "." + fullFieldName;
            entityType = entityType.getParent();
        }

        return fullFieldName;
    }

    /**
     * 相似度方式确认重复，该方式只能使用在文本型
     * @param similarProps 需要确认相似度的字段
     * @param billObj 单据
     * @param sameBillList 初筛结果
     */
    private List<Integer> similar(Set<String> similarProps, DynamicObject billObj, DynamicObjectCollection sameBillList) {
        // Returns positions in sameBillList of bills whose text ISimilarService finds similar.
        // Each non-empty value of each SIMILAR field on the current bill is compared with that
        // field's text on every candidate. The first comparison with hits seeds the list and later
        // ones with hits intersect it, so hits [0,2,3] then [2,4] leave [2]. Comparisons with no
        // hits are ignored rather than emptying the result.
        List<Integer> similarTextSeqList = new ArrayList<>(10);
        boolean hasSimilarHits = false;
        for (String similarProp : similarProps) {
            List<String> theBillValues = getPropValues(billObj, similarProp);
            List<String> textList = new ArrayList<>();
            // textList follows sameBillList order, and the caller uses the returned positions as
            // indices into sameBillList.
            for (DynamicObject sameBill : sameBillList) {
                String val = sameBill.getString(similarProp);
                textList.add(val);
            }

            for (String text : theBillValues) {
                List<Integer> similarTextSeqs = ISimilarService.getInstance().textSimilar(text, textList);
                if (similarTextSeqs == null || similarTextSeqs.isEmpty()) {
                    continue;
                }
                if (!hasSimilarHits) {
                    hasSimilarHits = true;
                    similarTextSeqList.addAll(similarTextSeqs);
                } else {
                    //取交集
                    similarTextSeqList.retainAll(similarTextSeqs);
                }
            }
        }
        return similarTextSeqList;
    }

    private List<String> getPropValues(DynamicObject billObj, String similarProp) {
        // Turns a field value into its non-empty texts: every element of a list, or the single
        // value. A bill with no text for the field yields an empty list, and that field then adds
        // no comparison in similar.
        List<String> theBillValues = new ArrayList<>();
        Object value = ExecutorHelper.alarmGetValueAndNameByName(billObj,similarProp,false).getValue();
        if(value instanceof List){
            List objs = (List)value;
            for (Object val : objs) {
                String valStr = val.toString();
                if (StringUtils.isNotEmpty(valStr)) {
                    theBillValues.add(valStr);
                }
            }
        }else{
            String valueStr = value == null ? null :value.toString();
            if(StringUtils.isNotEmpty(valueStr)){
                theBillValues.add(valueStr);
            }
        }
        return theBillValues;
    }

    /***
     * 逻辑计算
     */
    public Map<Object,Map<String,Set<Object>>> logicCalculate(Map<Object,Map<String,Set<Object>>> leftMap, Map<Object,Map<String,Set<Object>>> rightMap, String logic){
        // Combines two match maps by logic code. "1" unions them: each left entry is merged into
        // rightMap itself, whose entry-id sets are extended in place, and rightMap is returned.
        // "0" intersects them, so only bills present in both remain. Null input or any other code
        // yields an empty map. For example, left {A, B:{e:[1,2]}} and right {B:{e:[2,3]}, C} give
        // {A, B:{e:[1,2,3]}, C} for "1" and {B:{e:[2]}} for "0".
        Map<Object,Map<String,Set<Object>>> result = new HashMap<>(10);
        if(leftMap == null || rightMap == null){
            return result;
        }
        SchemaExecutorLogger.info(String.format("leftMap count: %1$s , rightMap count: %2$s, Logic : %3$s", leftMap.size(), rightMap.size(), logic));
        if("1".equals(logic)){
            for (Map.Entry<Object, Map<String, Set<Object>>> entry : leftMap.entrySet()) {
                // A bill whose right-side map is missing or empty (a header-only match) takes the
                // left side's map.
                if(rightMap.get(entry.getKey()) == null || rightMap.get(entry.getKey()).isEmpty()){
                    rightMap.put(entry.getKey(),entry.getValue());
                }else {
                    Map<String, Set<Object>> entryMap = rightMap.get(entry.getKey());
                    for (Map.Entry<String, Set<Object>> entityEntry : entry.getValue().entrySet()) {
                        if(entryMap.get(entityEntry.getKey()) == null){
                            entryMap.put(entityEntry.getKey(),entityEntry.getValue());
                        }else{
                            entryMap.get(entityEntry.getKey()).addAll(entityEntry.getValue());
                        }
                    }
                }
            }
            result =  rightMap;
        }
        else if("0".equals(logic)){
            result = new HashMap<>(10);
            for (Map.Entry<Object, Map<String, Set<Object>>> entry : leftMap.entrySet()) {
                //已经为and时已移除，不存在
                if(rightMap.containsKey(entry.getKey())) {
                    //前后都有值时需要取交集，否则为前面有后面无
                    Map<String, Set<Object>> rightEntryMap = rightMap.get(entry.getKey());
                    // When both sides list entries for a bill, shared entry names keep only common
                    // entry ids and entry names found only on the left are added; the right side's
                    // sets are changed in place.
                    if(rightEntryMap != null && !rightEntryMap.isEmpty()){
                        Map<String, Set<Object>> leftEntryMap = entry.getValue();
                        if(leftEntryMap != null){
                            for (Map.Entry<String, Set<Object>> leftEntry : leftEntryMap.entrySet()) {
                                String entityNumber = leftEntry.getKey();
                                if(rightEntryMap.containsKey(entityNumber)){
                                    rightEntryMap.get(entityNumber).retainAll(leftEntry.getValue());
                                }else{
                                    rightEntryMap.put(entityNumber,leftEntry.getValue());
                                }
                            }
                        }
                        result.put(entry.getKey(),rightEntryMap);
                    }else {
                        // If the right side matched the bill on header conditions only, the left
                        // side's entry map is kept.
                        result.put(entry.getKey(),entry.getValue());
                    }
                }
            }
        }
        return result;
    }
}
