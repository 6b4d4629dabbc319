/*
 * Flags a bill when earlier records match it, by turning the alarm config's filter rows into a
 * query built from the current bill's own values. Each row is rewritten: IDI_BETWEEN rows become a
 * date window ending at the bill's date, and today, yesterday and comparison operators keep their
 * configured values. SIMILAR rows are removed and checked afterwards by a text-similarity service,
 * and every other row takes the bill's value. The built filter excludes the bill itself, and up to
 * three matching records become hover links; the status is alarming when any match is found and
 * green otherwise.
 */
package kd.data.idi.engine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.ai.service.ISimilarService;
import kd.data.idi.util.IDIDateUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 历史对比执法器
 *
 */
@Deprecated
public class AlarmExecutorHistory implements DecisionExecutor {
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        // Without an alarm config there is nothing to compare, so null is returned. A config with
        // no filter rows is an error instead.
        AlarmConfig alarmConfig = decision.getAlarm();
        if (alarmConfig == null) {
            return null;
        }
        FilterCondition filterCondition = alarmConfig.getFilterCondition();
        if (filterCondition == null || filterCondition.getFilterRow() == null || filterCondition.getFilterRow().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据", "AlarmExecutor_1", "data-idi-core", new Object[0]));
        }
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        //计算过滤器条件
        MainEntityType billType = EntityMetadataCache.getDataEntityType(context.getEntityType());
        // Only bill-type entities have a status field; for any other entity it stays null, and no
        // row is skipped on its account.
        final String billStatusField = billType instanceof BillEntityType ? ((BillEntityType) billType).getBillStatus() : null;
        //当前单据的数据类型
        IDataEntityType currentBillType = billObj.getDataEntityType();
        // fieldMap stays null when the bill's type is not a main entity type, and getFullFieldName
        // then leaves every field name unchanged.
        Map<String, IDataEntityProperty> fieldMap = null;
        if (currentBillType instanceof MainEntityType) {
            fieldMap = ((MainEntityType) currentBillType).getAllFields();
        }
        Set<String> similarProps = new HashSet<>();//相似的属性
        int index = 0;
        // Matches operators such as IDI_BETWEEN_3M. Group one is the count and group two the unit:
        // M for months, W for weeks, C for the calendar month.
        Pattern pattern = Pattern.compile("^IDI_BETWEEN_([0-9]+)([MWC])$");
        DateFormat dateFormat = KDDateFormatUtils.getDateTimeFormat();
        // These rows belong to the alarm config's filter condition. The operator and value changes
        // below, and the removal of SIMILAR rows, are made on that shared object.
        final List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        while (index < rows.size()) {
            SimpleFilterRow filterRow = rows.get(index);
            String fieldName = filterRow.getFieldName();
            if (StringUtils.isNotEmpty(billStatusField) && billStatusField.equals(fieldName)) {//忽略随单据的状态字段
                // The status row keeps its configured operator and value, so the query still
                // limits matches by status.
                index++;
                continue;
            }
            // An entry field needs its parent entity path prefixed before the bill's value can be
            // read by name.
            String fullFieldName = getFullFieldName(fieldName, fieldMap, billType.getName());
            Object fieldValue = ExecutorHelper.getValueAndNameByName(billObj, fullFieldName, false).getValue();
            SchemaExecutorLogger.info("field:" + fieldName + ", value:" + fieldValue);
            Matcher matcher = pattern.matcher(filterRow.getCompareType());
            if (matcher.matches()) {
                // For example, IDI_BETWEEN_3M on a date field becomes a BETWEEN from three months
                // before the bill's date up to that date. A C unit instead spans the whole
                // calendar month that holds the date.
                if (fieldValue instanceof Date) {
                    Date endDate = (Date)fieldValue;
                    filterRow.setCompareType(CompareTypeEnum.BETWEEN.getId());
                    String d = matcher.group(1);
                    String t = matcher.group(2);
                    int dt = 1;
                    if (!StringUtils.isEmpty(d)) {
                        // The count is all digits, but a count too long for an int fails parsing,
                        // and the window falls back to one unit.
                        try {
                            dt = Integer.parseInt(d);
                        } catch (Throwable e) {
                            //ignore
                        }
                    }
                    Date beginDate;
                    if ("M".equals(t)) {
                        beginDate = KDDateUtils.addMonths(endDate, -1 * dt);
                    } else if ("W".equals(t)) {
                        beginDate = KDDateUtils.addWeeks(endDate, -1 * dt);
                    } else if ("C".equals(t)) {//自然月
                        beginDate = IDIDateUtils.getTheMonthStartTime(endDate);
                        endDate = IDIDateUtils.getTheMonthEndTime(endDate);
                    } else {
                        beginDate = KDDateUtils.addDays(endDate, -1);
                    }
                    List<FilterValue> fvList = new ArrayList<>();
                    FilterValue filterValue = new FilterValue();
                    // Both bounds are written as formatted date-time text, begin first, giving the
                    // two values that BETWEEN expects.
                    filterValue.setValue(dateFormat.format(beginDate));
                    fvList.add(filterValue);
                    FilterValue filterValue1 = new FilterValue();
                    filterValue1.setValue(dateFormat.format(endDate));
                    fvList.add(filterValue1);
                    filterRow.setValue(fvList);
                } else if (fieldValue == null) {
                    filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
                    filterRow.setValue(Collections.emptyList());
                } else {
                    filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(fieldValue.toString());
                    filterRow.setValue(Collections.singletonList(filterValue));
                }
            } else if (CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType()) || CompareTypeEnum.YESTERDAY.getId().equals(filterRow.getCompareType())
                    || CompareTypeEnum.LESS.getId().equals(filterRow.getCompareType()) || CompareTypeEnum.LESSOREQUAL
                    .getId().equals(filterRow.getCompareType()) || CompareTypeEnum.GREATER.getId()
                    .equals(filterRow.getCompareType()) || CompareTypeEnum.GREATEROREQUAL.getId().equals(filterRow.getCompareType())) {
                // 当比较操作符是：今天、昨天、小于、小于等于、大于、大于等于时，继续使用该比较操作符查询相同单据
            } else if ("SIMILAR".equals(filterRow.getCompareType())) {//相似性
                // The similarity check runs after the query, so this row must not reach the filter
                // builder; only its property is kept, for selecting and comparing.
                similarProps.add(filterRow.getFieldName());
                rows.remove(index);
                // Removing the row shifts the next row into this index. Stepping back here cancels
                // the increment at the end of the loop, so that row is not skipped.
                index--;//上一个 值
            } else {//其他情况使用当前单据的值
                // The configured operator is kept, but its value is replaced by the bill's own
                // value. A null value or an empty list turns the row into ISNULL instead.
                if (fieldValue == null || (fieldValue instanceof List && ((List<?>)fieldValue).isEmpty())) {
                    filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
                    filterRow.setValue(Collections.emptyList());
                } else {
                    FilterValue filterValue = new FilterValue();
                    // Multi-valued fields compare only on their first element; an empty list is
                    // treated as null above.
                    Object value = fieldValue instanceof List ? ((List<?>)fieldValue).get(0) : fieldValue;
                    filterValue.setValue(value.toString());
                    filterRow.setValue(Collections.singletonList(filterValue));
                }
            }
            index++;
        }
        FilterBuilder filterBuilder = new FilterBuilder(billType, filterCondition);
        // A build failure is logged with the condition as JSON and treated like an empty filter,
        // which leads to the same exception as a config without rows.
        try {
            filterBuilder.buildFilter(false);
        } catch (Exception ex) {
            SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition), ex);
            filterBuilder.setQFilter(null);
        }
        QFilter qFilter = filterBuilder.getQFilter();
        //过滤条件构建失败
        if (qFilter == null) {
            throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据", "AlarmExecutor_1", "data-idi-core", new Object[0]));
        }
        // A bill with an id is left out of its own matches by an extra not-equal condition on the
        // primary key.
        if (context.getBillId() != null) {
            final QFilter ignoreSelfBill = new QFilter(billType.getPrimaryKey().getName(), "!=", context.getBillId());
            qFilter = FilterUtil.combineFilter(ignoreSelfBill, qFilter);
        }
        // Basedata records are labelled by number and other entities by billno. The select list is
        // that label, then each similar property, then id, for example billno,remark,id.
        String noOrNumberField = billType instanceof BasedataEntityType ? "number" : "billno";
        StringBuilder selectProperties = new StringBuilder(noOrNumberField);
        for (String similarProp : similarProps) {
            selectProperties.append(',').append(similarProp);
        }
        selectProperties.append(',').append("id");
        DynamicObjectCollection sameBillList =
                QueryServiceHelper.query(context.getEntityType(), selectProperties.toString(), new QFilter[] {qFilter});
        SchemaExecutorLogger
                .info(String.format(ResManager.loadKDString("查询重复单据过滤条件：%s", "AlarmExecutor_2", "data-idi-core", new Object[0]),
                        qFilter.toString()));
        DecisionResult result = new DecisionResult();//规则触发结果
        result.setDecision(decision);
        boolean isSame = false;//是否找到相同单据
        if (sameBillList != null && sameBillList.size() > 0) {
            DecisionFrontEndResult frontEndResult;//规则前端执行结果
            // Collects distinct ids so that each record is linked only once, and caps the hover
            // links at three.
            Set<Long> repeatBillId = new HashSet<>(3);
            if (!similarProps.isEmpty()) {
                // With similarity rows, a bill counts only when the similarity service reports
                // indexes; those indexes are mapped back to positions in sameBillList.
                List<Integer> similarTextSeqs = similar(similarProps, billObj, sameBillList);
                if (similarTextSeqs != null && similarTextSeqs.size() > 0) {
                    isSame = true;
                    frontEndResult = new DecisionFrontEndResult();
                    for (int i = 0; repeatBillId.size() < 3 && i < similarTextSeqs.size(); i++) {
                        // The text list skips empty values; similar() maps its positions back to
                        // sameBillList.
                        DynamicObject sameBill = sameBillList.get(similarTextSeqs.get(i));
                        if (repeatBillId.add(sameBill.getLong("id"))) {
                            frontEndResult.addHoverContent(
                                    HoverContent.createHref(sameBill.getString(noOrNumberField), sameBill.get("id"),
                                            context.getEntityType()));
                        }
                    }
                    result.setFrontEndResult(frontEndResult);
                }
            } else {
                // Without similarity rows, any query hit counts as a match, and the first three
                // distinct records in query order are linked.
                isSame = true;
                frontEndResult = new DecisionFrontEndResult();
                for (int i = 0; repeatBillId.size() < 3 && i < sameBillList.size(); i++) {
                    DynamicObject sameBill = sameBillList.get(i);
                    if (repeatBillId.add(sameBill.getLong("id"))) {
                        frontEndResult.addHoverContent(
                                HoverContent.createHref(sameBill.getString(noOrNumberField), sameBill.get("id"),
                                        context.getEntityType()));
                    }
                }
                result.setFrontEndResult(frontEndResult);
            }
        }
        // The deduction is 100 on a match and 0 otherwise, and the percentage stored on the result
        // is read back from the grade.
        DeductionGrade deductionGrade = new DeductionGrade(context);
        if (isSame) {//如果找到相同单据
            result.setShowText(alarmConfig.getFailText());
            result.setStatus("alarming");//报警
            if (alarmConfig.isCheckVote()) {//一票否决
                result.setOneVoteVeto(true);
            }
            deductionGrade.deduct(100);//扣分百分比
        } else {
            result.setShowText(alarmConfig.getSuccessText());
            result.setStatus("green");//绿色
            deductionGrade.deduct(0);
        }
        result.setDeductPercent(deductionGrade.getValue());//扣分百分比
        SchemaExecutorLogger.info(decision.getName() + "\nfilter:" + qFilter + "\nmatch count:" + (sameBillList == null ? 0
                : sameBillList.size()));
        return result;
    }

    /**
     * Prefixes the field with each parent entity name until the bill's own entity is reached; for
     * example, a field inside an entry named entryentity becomes entryentity.field. Only the part
     * before the first dot is looked up. A null or empty map, or an empty name, returns the input
     * unchanged.
     */
    private String getFullFieldName(String fieldName, Map<String, IDataEntityProperty> fieldMap, String entityNumber) {
        if (fieldMap == null || fieldMap.isEmpty() || StringUtils.isEmpty(fieldName)) {
            return fieldName;
        }
        String onlyField = fieldName.indexOf('.') > 0 ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        String fullFieldName = fieldName;
        IDataEntityProperty property = fieldMap.get(onlyField);
        IDataEntityType entityType = property.getParent();
        while (entityType != null && !entityNumber.equals(entityType.getName())) {
            fullFieldName = entityType.getName() + "." + fullFieldName;
            entityType = entityType.getParent();
        }
        return fullFieldName;
    }

    /**
     * Properties are tried in set order. For each one, every value of the current bill is sent to
     * the similarity service along with the candidates' non-empty texts. The first non-empty
     * answer is returned, and null means no value was found similar.
     */
    private List<Integer> similar(Set<String> similarProps, DynamicObject billObj, DynamicObjectCollection sameBillList) {
        for (String similarProp : similarProps) {
            List<String> theBillValues = getPropValues(billObj, similarProp);
            List<String> textList = new ArrayList<>();
            // For each text, billSeqs records the position of its record in sameBillList. For
            // example, candidate values a, empty and b give texts a and b with seqs 0 and 2, so a
            // service answer of 1 maps back to record 2.
            List<Integer> billSeqs = new ArrayList<>();
            for (int i = 0; i < sameBillList.size(); i++) {
                DynamicObject sameBill = sameBillList.get(i);
                String val = sameBill.getString(similarProp);
                if (StringUtils.isNotEmpty(val)) {
                    textList.add(val);
                    billSeqs.add(i);
                }
            }
            for (String text : theBillValues) {
                List<Integer> similarTextSeqs = ISimilarService.getInstance().textSimilar(text, textList);
                if (similarTextSeqs != null && similarTextSeqs.size() > 0) {
                    List<Integer> billIndexes = new ArrayList<>();
                    for (Integer seq : similarTextSeqs) {
                        billIndexes.add(billSeqs.get(seq));
                    }
                    return billIndexes;
                }
            }
        }
        return null;
    }

    /**
     * A List value gives one entry for each element whose text is not empty. Any other value must
     * be a String or null, and a null or empty value yields an empty list.
     */
    private List<String> getPropValues(DynamicObject billObj, String similarProp) {
        List<String> theBillValues = new ArrayList<>();
        Object value = ExecutorHelper.getValueAndNameByName(billObj, similarProp, false).getValue();
        if (value instanceof List) {
            List<?> objs = (List<?>)value;
            for (Object val : objs) {
                String valStr = val.toString();
                if (StringUtils.isNotEmpty(valStr)) {
                    theBillValues.add(valStr);
                }
            }
        } else {
            String valueStr = (String)value;
            if (StringUtils.isNotEmpty(valueStr)) {
                theBillValues.add(valueStr);
            }
        }
        return theBillValues;
    }
}
