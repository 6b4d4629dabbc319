/*
 * Builds a statistics table for a rule decision from the bills of a configured target bill type.
 * execute sorts the configured filter rows into value filters and an optional "last N times" row,
 * then turns the value filters into a QFilter. With a last-N row, processData4Lastmode loads the
 * newest N target bills and renders their fields as cells. Without one, processData4Dim queries a
 * DataSet and folds its rows through one ICalcFun per configured process into ProcessResult
 * accumulators. The accumulators work per entry dimension value or over all bills. execute then
 * attaches a title list laid out like the row cells and wraps the table in a green DecisionResult.
 */
package kd.data.idi.engine;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.StatisticsResult;

/**
 * 表格类型的规则决策执行
 */
public class StatisticsExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {

        // Returns null instead of a result when the decision has no statistics configuration, so
        // callers must handle a null result.
        if (decision.getStatisticsConfig() == null) {
            return null;
        }
        StatisticsConfig statisticsConfig = decision.getStatisticsConfig();
        IDICondition condition = statisticsConfig.getCondition();
        String showField = statisticsConfig.getShowField();
        String renameShowField = statisticsConfig.getRenameShowField();
        // 获取当前单据
        DynamicObject srcBillObj = context.getSelfBill();

        // 过滤条件分类: 字段对比条件 (字段对比常量条件 和 字段对比字段条件), 时间范围条件, 最新统计条件
        String lastCompareType = null;
        // Collects only the rows that go into the database filter. A last-N row is left out here
        // and becomes a sort order and row limit in processData4Lastmode.
        FilterCondition valueFilterCondition = new FilterCondition();

        // The condition and its filter condition are used without null checks, so both must be set
        // on the configuration.
        List<SimpleFilterRow> rows = condition.getFilterCondition().getFilterRow();
        String datePropName = null;// 日期类型属性名
        for (SimpleFilterRow filterRow : rows) {
            boolean isValueFilter = true;
            // A field-equal row is handed to ExecutorHelper with the current bill, and it stays a
            // value filter only when that call returns true.
            if (CompareTypeEnum.FIELDEQUAL.getId().equals(filterRow.getCompareType())) {
                isValueFilter = ExecutorHelper.parseFieldEqualCondition(filterRow, srcBillObj);
            } else if ("lastTime".equals(filterRow.getCompareType())
                    || "lastThreeTimes".equals(filterRow.getCompareType())
                    || "lastCustomTimes".equals(filterRow.getCompareType())) {
                isValueFilter = false;
                lastCompareType = filterRow.getCompareType();
                // If several last-N rows appear, the loop keeps the compare type and date field of
                // the last one.
                datePropName = filterRow.getFieldName(); // 注意: 控制只能有一个属于该条件的过滤行
            } else {
                // Every other row goes through parseDateTimeCondition and is still kept as a value
                // filter.
                ExecutorHelper.parseDateTimeCondition(filterRow);
            }

            if (isValueFilter) {
                valueFilterCondition.addFilterRow(filterRow);
            }
        }

        MainEntityType targetType = EntityMetadataCache.getDataEntityType(statisticsConfig.getTargetBillType());
        // If every row was a last-N row or a dropped field-equal row, no filter remains and the
        // method throws rather than query the whole target type.
        if (!valueFilterCondition.getFilterRow().isEmpty()) {
            // 根据规则配置条件获取数据
            FilterBuilder filterBuilder = new FilterBuilder(targetType, valueFilterCondition);
            filterBuilder.buildFilter(false);
            QFilter filter = filterBuilder.getQFilter();

            StatisticsResult statisticsResult;

            // A last-N row chooses the top-N listing whatever the dimension type is; otherwise the
            // rows are aggregated.
            if (lastCompareType != null) {
                statisticsResult = processData4Lastmode(context, statisticsConfig, filter, lastCompareType,
                        datePropName);
            } else {
                statisticsResult = processData4Dim(context, statisticsConfig, filter);
            }

            // The first title is null in both branches so that it lines up with the first cell of
            // every row: the dimension value in entry mode, a blank otherwise. Only the head-mode
            // flag differs between the branches.
            List<String> titleList = new ArrayList<>(statisticsConfig.getProcessConfigList().size());
            if (StatisticsConfig.DimFieldType.ENTRY == statisticsConfig.getDimFieldType()) {
                titleList.add(null);
                statisticsResult.setHeadMode(false);
            } else {
                titleList.add(null);
                statisticsResult.setHeadMode(true);
            }
            // The show-field title uses the rename when one is given, else the full property name
            // from the target type. It comes before the process titles, matching the cell order
            // the row builders use.
            if (StringUtils.isNotEmpty(showField)) {
                titleList.add(StringUtils.isEmpty(renameShowField) ? ExecutorHelper.getFullName(targetType, showField)
                        : renameShowField);
            }
            // One title per process config, in configuration order, so that the n-th process title
            // matches the n-th process cell of each row.
            for (StatisticsConfig.DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
                if (StringUtils.isEmpty(processConfig.getDisplayName())) {
                    titleList.add(ExecutorHelper.getFullName(targetType, processConfig.getPropName())); // 属性全名
                } else {
                    titleList.add(processConfig.getDisplayName());
                }
            }
            statisticsResult.setTitleList(titleList);

            DecisionResult decisionResult = new DecisionResult();
            decisionResult.setDecision(decision);
            // The status is always green whenever a table is produced; errors surface as
            // exceptions instead.
            decisionResult.setStatus("green");
            decisionResult.setStatisticsResult(statisticsResult);
            return decisionResult;
        } else {

            // Reached only when no value filter is left after the row classification above.
            throw new KDBizException(
                    ResManager.loadKDString("过滤条件为空", "StatisticsExecutor_0", "data-idi-core", new Object[0]));
        }
    }

    /**
     * 处理最近次数统计方式的数据
     * 
     * @param context SchemaContext
     * @param statisticsConfig StatisticsConfig
     * @param filter QFilter
     * @param lastCompareType 最近次数标识
     * @param datePropName 时间属性名
     * @return 返回统计结果
     */
    private StatisticsResult processData4Lastmode(SchemaContext context, StatisticsConfig statisticsConfig,
            QFilter filter, String lastCompareType, String datePropName) {
        // Maps the compare type to a row limit: lastTime gives 1, lastThreeTimes gives 3, and
        // lastCustomTimes uses the configured custom count. An unknown type leaves -1.
        int top = -1;
        switch (lastCompareType) {
            case "lastTime":
                top = 1;
                break;
            case "lastThreeTimes":
                top = 3;
                break;
            case "lastCustomTimes":
                top = statisticsConfig.getCustomTimes();
                break;
            default:
                // do nothing
                break;
        }
        // A custom count of zero or less, or an unknown compare type, throws before anything is
        // queried.
        if (top <= 0)
            throw new KDBizException(ResManager.loadKDString("自定义最近次数配置异常,请联系管理员", "StatisticsExecutor_2",
                    "data-idi-core", new Object[0]));

        DynamicObject soureBill = context.getSelfBill();
        MainEntityType billType = EntityMetadataCache.getDataEntityType(context.getEntityType());
        QFilter[] qfilters;

        // When the target type is the current bill's own type, the current bill is excluded by id
        // so that it is not counted among its own last N bills. Otherwise the metadata is switched
        // to the target type, which the property lookups below use.
        if (context.getEntityType().equals(statisticsConfig.getTargetBillType())) {// 目标本单单据检验
            qfilters = new QFilter[] {filter, new QFilter("id", "!=", soureBill.getPkValue())};
        } else {
            qfilters = new QFilter[] {filter};
            billType = EntityMetadataCache.getDataEntityType(statisticsConfig.getTargetBillType());
        }

        String billField = null;
        // The bill-number field name is known only for bill entity types. A column showing that
        // field is rendered as a link to the bill.
        if (billType instanceof BillEntityType) {
            BillEntityType bt = (BillEntityType) billType;
            billField = bt.getBillNo();
        }

        // Holds the currency control properties already selected, so that id, sign, number and
        // amtprecision are appended once per currency even when several amount fields share it.
        // Example: two amount fields both controlled by "currency" append the four currency
        // subfields once.
        Set<String> currencyPropSet = new HashSet<>();
        StringBuilder selectors = new StringBuilder();
        String showField = statisticsConfig.getShowField();
        if (StringUtils.isNotEmpty(showField)) {
            // Selectors are built with a trailing comma each. The final "id" closes the list and
            // also provides the bill id for the links below.
            selectors.append(showField).append(',');
            DynamicProperty property = ExecutorHelper.getLastProp(billType, showField);
            if (property instanceof AmountProp) {
                AmountProp amountProp = (AmountProp)property;
                String controlPropName = amountProp.getControlPropName();

                if (currencyPropSet.add(controlPropName))
                    selectors.append(controlPropName).append(".id,").append(controlPropName).append(".sign,")
                            .append(controlPropName).append(".number,").append(controlPropName).append(".amtprecision,");
            }
        }
        // Each process property is selected as it is. The aggregation method is not used in this
        // mode, so the raw value of each bill is shown.
        for (StatisticsConfig.DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
            selectors.append(processConfig.getPropName()).append(',');

            DynamicProperty property = ExecutorHelper.getLastProp(billType, processConfig.getPropName());
            if (property instanceof AmountProp) {
                AmountProp amountProp = (AmountProp)property;

                if (currencyPropSet.add(amountProp.getControlPropName()))
                    selectors.append(amountProp.getControlPropName()).append(".id,")
                            .append(amountProp.getControlPropName()).append(".sign,")
                            .append(amountProp.getControlPropName()).append(".number,")
                            .append(amountProp.getControlPropName()).append(".amtprecision,");
            }
        }
        selectors.append("id");
        String selectorStr = selectors.toString();

        StatisticsResult statisticsResult = new StatisticsResult();

        // Sorts by the date field of the last-N row in descending order and keeps at most top
        // bills. Example: lastThreeTimes returns at most the three newest matching bills, newest
        // first.
        DynamicObject[] bills = BusinessDataServiceHelper.load(statisticsConfig.getTargetBillType(), selectorStr,
            qfilters, datePropName + " desc", top);

        List<List<Object>> dataTable = new ArrayList<>(3);
        statisticsResult.setDataTable(dataTable);

        // One table row per loaded bill, kept in load order, which is newest first.
        for (DynamicObject bill : bills) {
            List<Object> tableRow = Lists.newArrayListWithExpectedSize(statisticsConfig.getProcessConfigList().size());
            dataTable.add(tableRow);

            // The leading null cell lines up with the null first title.
            tableRow.add(null);
            if (StringUtils.isNotEmpty(showField)) {
                ExecutorHelper.ValueAndName valueAndName =
                    ExecutorHelper.getValueAndNameByName(bill, showField, true);
                Object value = valueAndName.getValue();
                if (value != null) {
                    // Null values stay null cells. The bill-number field becomes a link carrying
                    // the bill id and target entity number, a user value becomes chat content
                    // built with its referenced value, and anything else becomes plain text.
                    if (billField != null && billField.equals(showField)) {
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put("billId", String.valueOf(bill.get("id")));
                        dataMap.put("entityNumber", statisticsConfig.getTargetBillType());
                        value = HoverContent.createHref(valueToString(value), dataMap);
                    } else {
                        if (valueAndName.isUser()) {
                            value = HoverContent.createChat(valueToString(value), valueAndName.getRefValue());
                        } else {
                            value = valueToString(value);
                        }
                    }
                }
                tableRow.add(value);
            }

            // Process cells are rendered with the same rules as the show field, one cell per
            // config in title order.
            for (StatisticsConfig.DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
                ExecutorHelper.ValueAndName valueAndName =
                    ExecutorHelper.getValueAndNameByName(bill, processConfig.getPropName(), true);
                Object value = valueAndName.getValue();
                if (value != null) {
                    if (billField != null && billField.equals(processConfig.getPropName())) {
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put("billId", String.valueOf(bill.get("id")));
                        dataMap.put("entityNumber", statisticsConfig.getTargetBillType());
                        value = HoverContent.createHref(valueToString(value), dataMap);
                    } else {
                        if (valueAndName.isUser()) {
                            value = HoverContent.createChat(valueToString(value), valueAndName.getRefValue());
                        } else {
                            value = valueToString(value);
                        }
                    }
                }
                tableRow.add(value);
            }
        }
        return statisticsResult;
    }

    /**
     * Locale values are rendered in the current locale's text, and other values use toString. Both
     * callers pass only non-null values.
     */
    private String valueToString(Object value) {
        String valStr;
        if (value instanceof OrmLocaleValue) {
            valStr = ((OrmLocaleValue)value).getLocaleValue();
        } else {
            valStr = value.toString();
        }
        return valStr;
    }

    /**
     * Collects the selectors and builds one calculator per process config. It then queries the
     * target type once, folds rows into ProcessResult groups and formats each group into a row.
     */
    private StatisticsResult processData4Dim(SchemaContext context, StatisticsConfig statisticsConfig, QFilter filter) {
        MainEntityType billType = EntityMetadataCache.getDataEntityType(statisticsConfig.getTargetBillType());
        Map<String, IDataEntityProperty> allFieldMap = billType.getAllFields();
        // A set is used so that properties named more than once are selected once. "id" is always
        // selected because it drives ordering in header mode, bill-change detection and COUNT.
        Set<String> selectorSet = Sets.newHashSetWithExpectedSize(statisticsConfig.getProcessConfigList().size() + 2);
        String orderBy = "id";
        selectorSet.add("id");
        String showField = statisticsConfig.getShowField();
        boolean hasShowField = StringUtils.isNotEmpty(showField);
        String showFieldCurrencySignProp = null;
        String showFieldCurrencySign = null;
        String showFieldCurrencyPrecisionProp = null;
        // Precision 4 is the default used when no currency precision is read from the data.
        int showFieldCurrencyPrecision = 4;
        // In entry mode the query is ordered by the dimension property. The grouping loop below
        // relies on this, because it starts a new group only when the value changes from the
        // previous row. Rows with a null dimension are filtered out.
        if (StatisticsConfig.DimFieldType.ENTRY == statisticsConfig.getDimFieldType()) {
            orderBy = statisticsConfig.getDimPropName();
            selectorSet.add(statisticsConfig.getDimPropName());
            filter.and(QFilter.isNotNull(statisticsConfig.getDimPropName()));
            // 本单单据检验
            if (context.getEntityType().equals(statisticsConfig.getTargetBillType())) {
                filterEntryData(filter, context, statisticsConfig.getDimPropName());
            }
            if (hasShowField) {
                selectorSet.add(showField);
                DynamicProperty property = ExecutorHelper.getLastProp(billType, showField);
                if (property instanceof AmountProp) {
                    AmountProp amountProp = (AmountProp)property;

                    IDataEntityType parentEntity = amountProp.getParent();
                    // When the amount field's parent is not the target bill itself, the currency
                    // subfields are addressed through the parent entity's name. Example: an amount
                    // in entity "entryentity" controlled by "currency" selects
                    // "entryentity.currency.sign" and "entryentity.currency.amtprecision".
                    boolean flag = parentEntity != null && !parentEntity.getName().equals(statisticsConfig.getTargetBillType());
                    showFieldCurrencySignProp =
                        (flag ? parentEntity.getName() + '.' : "") + amountProp.getControlPropName() + ".sign";
                    showFieldCurrencyPrecisionProp =
                        (flag ? parentEntity.getName() + '.' : "") + amountProp.getControlPropName() + ".amtprecision";
                    selectorSet.add(showFieldCurrencySignProp);
                    selectorSet.add(showFieldCurrencyPrecisionProp);
                }
            }
        }

        String currencySignProp = null;
        String currencyPrecProp = null;

        // Calculators are kept in configuration order; each writes only to its own map inside
        // ProcessResult.
        List<ICalcFun> calcFuns = new ArrayList<>(statisticsConfig.getProcessConfigList().size());
        for (StatisticsConfig.DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
            String propName = processConfig.getPropName();
            selectorSet.add(propName);
            switch (processConfig.getMethod()) {
                case MIN:
                    calcFuns.add(new MinFun(propName));
                    break;
                case MAX:
                    calcFuns.add(new MaxFun(propName));
                    break;
                case SUM:
                    calcFuns.add(new SumFun(propName));
                    break;
                case AVG:
                    calcFuns.add(new AvgFun(propName));
                    break;
                case COUNT:
                    // COUNT always counts distinct bill ids, whatever property is configured,
                    // though that property is still selected.
                    calcFuns.add(new CountFun("id"));
                    break;
                case LAST:
                    // LAST also needs the configured time property, so it is added to the
                    // selectors.
                    selectorSet.add(processConfig.getLastTimePropName());
                    calcFuns.add(new LastFun(propName, processConfig.getLastTimePropName()));
                    break;
                case RANK:
                    // RANK gets a calculator only in header mode and only when the current bill
                    // has a value to compare with. Without one, getRank finds no list and reports
                    // "1st".
                    if (StatisticsConfig.DimFieldType.HEADER == statisticsConfig.getDimFieldType()) {
                        BigDecimal compareValue = context.getSelfBill().getBigDecimal(propName);
                        if (compareValue != null) {
                            calcFuns.add(new RankFun(propName, compareValue));
                        } else {
                            SchemaExecutorLogger.info(
                                ResManager.loadKDString("单头属性[%s]值为空,不进行排名计算", "StatisticsExecutor_1",
                                    "data-idi-core", new Object[0]),
                                propName);
                        }
                    }
                    break;
                default:
                    break;
            }

            // Only the first process property that is an amount with a currency control decides
            // the currency sign and precision. That single currency is then used for every
            // BigDecimal cell of the table.
            if (propName != null && currencySignProp == null) {
                DynamicProperty property = ExecutorHelper.getLastProp(billType, propName);
                if (property instanceof AmountProp) {
                    AmountProp amountProp = (AmountProp)property;
                    String currencyName = amountProp.getControlPropName();
                    if (StringUtils.isNotEmpty(currencyName)) {
                        IDataEntityProperty currencyProp = allFieldMap.get(currencyName);
                        IDataEntityType parentEntity = currencyProp.getParent();
                        // The prefix is decided from the currency field's own parent here, while
                        // the show field uses the amount field's parent.
                        if (parentEntity != null && !parentEntity.getName().equals(statisticsConfig.getTargetBillType())) {
                            currencySignProp =
                                parentEntity.getName() + '.' + amountProp.getControlPropName() + ".sign";
                            currencyPrecProp =
                                parentEntity.getName() + '.' + amountProp.getControlPropName() + ".amtprecision";
                        } else {
                            currencySignProp = amountProp.getControlPropName() + ".sign";
                            currencyPrecProp = amountProp.getControlPropName() + ".amtprecision";
                        }
                        selectorSet.add(currencySignProp);
                        selectorSet.add(currencyPrecProp);
                    }
                }
            }
        }

        // Empty selectors are skipped, and the last comma is cut off. The set always holds "id",
        // so the string is never empty.
        StringBuilder selectors = new StringBuilder();
        for (String s : selectorSet) {
            if (StringUtils.isNotEmpty(s))
                selectors.append(s).append(',');
        }
        String selectorStr = selectors.substring(0, selectors.length() - 1);

        String currencySign = null;
        int currencyPrec = 4;
        List<ProcessResult> processResults = new ArrayList<>(4);
        List<Object> showFieldRowList = new ArrayList<>(4);// 注意：对应模式下目标对象可能含有分录，同时如果展示字段为分录属性，而该值有多行时会丢失

        // The query name is the class name plus '2', and orderBy is the dimension property in
        // entry mode or "id" otherwise. The DataSet is closed in finally even if a calculator
        // throws.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + '2',
            statisticsConfig.getTargetBillType(), selectorStr, new QFilter[] {filter}, orderBy);
        try {
            if (StatisticsConfig.DimFieldType.ENTRY == statisticsConfig.getDimFieldType()) {
                String dimFieldValue = null;
                ProcessResult processResult = null;
                // Example: ordered dimension values A, A, B give two groups, A with two rows and B
                // with one.
                for (Row row : dataSet) {
                    String theDimFieldValue = row.getString(statisticsConfig.getDimPropName());
                    if (dimFieldValue == null || !dimFieldValue.equals(theDimFieldValue)) {
                        dimFieldValue = theDimFieldValue;
                        processResult = new ProcessResult();
                        processResult.dimValue = dimFieldValue;
                        processResults.add(processResult);
                        if (hasShowField) {
                            // Only the first row of a group supplies the show value, so
                            // showFieldRowList holds exactly one entry per group and index i pairs
                            // it with processResults.get(i).
                            showFieldRowList.add(row.get(showField));
                            // The show-field currency sign and precision are read once, from the
                            // first group, and used for every row.
                            if (showFieldCurrencySignProp != null && showFieldCurrencySign == null) {
                                showFieldCurrencySign = row.getString(showFieldCurrencySignProp);
                                // A null precision keeps the default of 4, as the general
                                // currency path below does.
                                Integer showFieldPrec = row.getInteger(showFieldCurrencyPrecisionProp);
                                showFieldCurrencyPrecision = showFieldPrec == null ? showFieldCurrencyPrecision : showFieldPrec;
                            }
                        }
                    }
                    // Every row of the group reaches all calculators, so SUM and AVG include each
                    // entry row. COUNT still counts distinct bill ids.
                    calcAllFuns(calcFuns, processResult, row);
                    // The table-wide currency sign and precision are read from the first row only;
                    // later rows never change them.
                    if (currencySignProp != null && currencySign == null) {
                        currencySign = row.getString(currencySignProp);
                        Integer currentPrecProp = row.getInteger(currencyPrecProp);
                        currencyPrec = currentPrecProp == null ? currencyPrec : currentPrecProp;
                    }
                }
            } else {
                // In header mode a single accumulator covers all matched bills, and its dimension
                // value stays null.
                ProcessResult processResult = new ProcessResult();
                processResults.add(processResult);
                Object preBillId = null;
                int count = 0;
                for (Row row : dataSet) {
                    count++;
                    // Rows come ordered by id, so the rows of one bill are adjacent. Only the
                    // first row of each bill is folded in, which keeps entry rows from counting a
                    // header value twice. Example: bill 7 with three entry rows followed by bill 8
                    // runs the calculators twice.
                    if (preBillId == null || !preBillId.equals(row.get("id"))) {// 一单一次
                        calcAllFuns(calcFuns, processResult, row);
                        preBillId = row.get("id");
                    }
                    if (currencySignProp != null && currencySign == null) {
                        currencySign = row.getString(currencySignProp);
                        Integer currentPrecProp = row.getInteger(currencyPrecProp);
                        currencyPrec = currentPrecProp == null ? currencyPrec : currentPrecProp;
                    }
                }
                // With no rows at all the table is empty, rather than holding one row of empty
                // aggregates.
                if (count == 0) {// 根据是否查询出数据来判定
                    processResults.clear();
                }
            }

        } finally {
            dataSet.close();
        }

        // 组装结果
        StatisticsResult statisticsResult = new StatisticsResult();
        List<List<Object>> dataTable = new ArrayList<>(processResults.size());
        statisticsResult.setDataTable(dataTable);

        // Each output row holds the dimension value (null in header mode), then the optional show
        // value, then one cell per process config in title order.
        for (int i = 0; i < processResults.size(); i++) {
            ProcessResult processResult = processResults.get(i);
            List<Object> row = new ArrayList<>(statisticsConfig.getProcessConfigList().size());
            dataTable.add(row);

            row.add(processResult.dimValue);
            if (hasShowField && !showFieldRowList.isEmpty()) {
                Object showFieldValue = showFieldRowList.get(i);
                // The show value is formatted as money only when it is an amount field read as
                // BigDecimal, using its own currency sign and precision.
                if (showFieldCurrencySignProp != null && showFieldValue instanceof BigDecimal) {
                    showFieldValue = ExecutorHelper.currencyToString(context, (BigDecimal)showFieldValue, null,
                        showFieldCurrencySign, showFieldCurrencyPrecision);
                }
                row.add(showFieldValue);
            }

            for (StatisticsConfig.DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
                String propName = processConfig.getPropName();
                Object value = null;
                // MIN, MAX and SUM return two-decimal values or null, AVG returns zero when no
                // values were seen, COUNT returns an int, LAST returns the raw value, and RANK
                // returns a text such as "2nd".
                switch (processConfig.getMethod()) {
                    case MIN:
                        value = processResult.getMin(propName);
                        break;
                    case MAX:
                        value = processResult.getMax(propName);
                        break;
                    case SUM:
                        value = processResult.getSum(propName);
                        break;
                    case AVG:
                        value = processResult.getAvg(propName);
                        break;
                    case COUNT:
                        value = processResult.getCount("id");
                        break;
                    case LAST:
                        value = processResult.getLastValue(propName);
                        break;
                    case RANK:
                        value = processResult.getRank(propName);
                        break;
                    default:
                        break;
                }

                // Null results are added as null cells, so later cells in the row stay aligned
                // with the titles.
                if (value != null) {
                    // Any BigDecimal cell, including an AVG of zero, is formatted with the table's
                    // single currency sign and precision when a sign was found. COUNT and RANK
                    // cells are not BigDecimal, so they are left as they are.
                    if (currencySign != null && value instanceof BigDecimal) {
                        value = ExecutorHelper.currencyToString(context, (BigDecimal)value, null, currencySign,
                            currencyPrec);
                    }
                }
                row.add(value);
            }
        }

        return statisticsResult;
    }

    /**
     * Builds the path of the current bill's entry ids from the dimension property and restricts
     * the filter to those ids.
     */
    private void filterEntryData(QFilter filter, SchemaContext context, String dimProp) {
        DynamicObject srcBill = context.getSelfBill();
        String[] propArr = dimProp.split("\\.");
        String prop;
        // Paths of one or two segments are used as they are. Longer paths keep every segment but
        // the last and end in "id". Example: "entry.subentry.material" becomes
        // "entry.subentry.id", while "entry.material" stays unchanged.
        if (propArr.length <= 2) {
            prop = dimProp;
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < propArr.length - 1; i++) {
                sb.append(propArr[i]).append('.');
            }
            sb.append("id");
            prop = sb.toString();
        }
        ExecutorHelper.ValueAndName value = ExecutorHelper.getValueAndNameByName(srcBill, prop, false);
        @SuppressWarnings("unchecked")
        List<Object> dataList = (List<Object>)value.getValue();
        if (dataList != null && dataList.size() != 0) {
            Set<Object> dataSet = new HashSet<>();
            dataSet.addAll(dataList);
            // Duplicate values are removed before the in filter is built.
            filter.and(prop, "in", dataSet);
        } else {// 过滤条件为空，则返回空集
            // With nothing to match, an always-false condition makes the query return no rows
            // instead of every bill.
            filter.and(QFilter.of("1!=1"));
        }
    }

    /**
     * Runs every calculator on one row in list order. Each calculator keys its state by property
     * name in the shared ProcessResult.
     */
    private void calcAllFuns(List<ICalcFun> calcFuns, ProcessResult processResult, Row row) {
        for (ICalcFun calcFun : calcFuns) {
            calcFun.visitOneRow(processResult, row);
        }
    }

    /**
     * A calculator folds one DataSet row into the running state of the current group.
     */
    interface ICalcFun {
        void visitOneRow(ProcessResult processResult, Row row);
    }

    private static class MinFun implements ICalcFun {
        private String propName = null;

        MinFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            // Null values are skipped. compareTo ignores scale, so 1.0 and 1.00 count as equal,
            // and the first one seen is kept.
            BigDecimal val = row.getBigDecimal(propName);
            if (val != null) {
                BigDecimal min = processResult.minMap.get(propName);
                if (min == null || min.compareTo(val) > 0) {
                    processResult.minMap.put(propName, val);
                }
            }
        }
    }

    private static class MaxFun implements ICalcFun {
        private String propName = null;

        MaxFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            // Null values are skipped, and a later value replaces the stored one only when it is
            // strictly greater.
            BigDecimal val = row.getBigDecimal(propName);
            if (val != null) {
                BigDecimal max = processResult.maxMap.get(propName);
                if (max == null || max.compareTo(val) < 0) {
                    processResult.maxMap.put(propName, val);
                }
            }
        }
    }

    private static class SumFun implements ICalcFun {
        private String propName = null;

        SumFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            BigDecimal val = row.getBigDecimal(propName);
            if (val != null) {
                BigDecimal sum = processResult.sumMap.get(propName);
                // Null values are skipped. If every value is null, no entry is stored and getSum
                // returns null.
                processResult.sumMap.put(propName, sum == null ? val : val.add(sum));
            }
        }
    }

    private static class AvgFun implements ICalcFun {
        private String propName = null;

        AvgFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            // The sum and the number of non-null values are kept in two maps. Example: values 10,
            // null and 20 store a sum of 30 and a count of 2, which getAvg turns into 15.00.
            BigDecimal val = row.getBigDecimal(propName);
            if (val != null) {
                BigDecimal sum = processResult.avgMap.get(propName);
                processResult.avgMap.put(propName, sum == null ? val : val.add(sum));

                Integer count = processResult.countOfAvgMap.get(propName);
                processResult.countOfAvgMap.put(propName, count == null ? 1 : count + 1);
            }
        }
    }

    private static class CountFun implements ICalcFun {
        private String propName = null;

        CountFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            // Collects the distinct long values of the property into a set, so repeated rows of
            // one bill count once. Example: three rows of bill 5 and one of bill 6 give a count of
            // 2.
            Set<Long> idSet = processResult.idSetMap.get(propName);
            if (idSet == null) {
                idSet = new HashSet<>();
            }
            idSet.add(row.getLong(propName));
            processResult.idSetMap.put(propName, idSet);
        }
    }

    private static class LastFun implements ICalcFun {
        private String lastTimePropName = null;
        private String propName = null;

        LastFun(String propName, String lastTimePropName) {
            this.propName = propName;
            this.lastTimePropName = lastTimePropName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            // With no time stored yet the comparison starts from 0, the epoch. A row wins only if
            // it has both a time and a value and its time is strictly later, so on equal times the
            // first row seen is kept.
            Date theTime = row.getDate(lastTimePropName);
            Long lastTime = processResult.lastTimeMap.get(propName);
            if (lastTime == null) {
                lastTime = (long)0;
            }
            if (theTime != null && row.get(propName) != null && theTime.getTime() > lastTime) {
                processResult.lastTimeMap.put(propName, theTime.getTime());
                processResult.valueOfLastTimeMap.put(propName, row.get(propName));
            }
        }
    }

    private static class RankFun implements ICalcFun {
        private BigDecimal compareValue;
        private String propName;

        RankFun(String propName, BigDecimal compareValue) {
            this.propName = propName;
            this.compareValue = compareValue;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            // The list is created even if nothing is inserted. It collects the distinct values
            // strictly greater than the current bill's value, kept in descending order.
            BigDecimal val = row.getBigDecimal(propName);
            List<BigDecimal> rankList = processResult.rankListMap.computeIfAbsent(propName, k -> new ArrayList<>());

            if (val != null && val.compareTo(compareValue) > 0) {
                // 二分法插入
                insertList(rankList, val, 0, rankList.size() - 1);
            }
        }

        /**
         * Keeps rankList descending and free of duplicates, using the range from..to as the part
         * still to search. An equal value at either end or at the midpoint is dropped. Example:
         * inserting 60 into [90, 70, 50] compares 90 and 50, then the midpoint 70, then recurses
         * on index 2, where 50 < 60 inserts it at 2 to give [90, 70, 60, 50].
         */
        private void insertList(List<BigDecimal> rankList, BigDecimal val, int from, int to) {
            if (rankList.isEmpty()) {
                SchemaExecutorLogger.info(String.format("rankList is empty, add value:%s", val.toString()));
                rankList.add(val);
                return;
            }
            int ret = rankList.get(from).compareTo(val);
            if (ret == 0) {
                return;
            }
            // A first element smaller than val means val belongs before it.
            if (ret < 0) {
                SchemaExecutorLogger.info(String.format("from:%s,value:%s", from, val.toString()));
                rankList.add(from, val);
                return;
            }

            // A single element greater than val means val goes right after it.
            if (from == to) {
                SchemaExecutorLogger.info(String.format("from+1:%s,value:%s", from + 1, val.toString()));
                rankList.add(from + 1, val);
                return;
            }

            // The element at to is still greater than val, so val goes right after it. On the
            // first call to is the last index, so this is a tail insert.
            ret = rankList.get(to).compareTo(val);
            if (ret == 0) {
                return;
            }
            if (ret > 0) {
                SchemaExecutorLogger.info(val.toString());
                rankList.add(to + 1, val);
                return;
            }

            // When the midpoint is greater than val the search continues to its right; when it is
            // smaller the search continues to its left.
            int pos = (from + to) / 2;
            BigDecimal posVal = rankList.get(pos);
            ret = posVal.compareTo(val);
            if (ret > 0) {
                insertList(rankList, val, pos + 1, to);
            } else if (ret < 0) {
                insertList(rankList, val, from, pos - 1);
            }
        }
    }

    /**
     * Accumulates one group's state, either one entry dimension value or all bills in header mode.
     * Each map is keyed by property name.
     */
    private static class ProcessResult {
        private String dimValue;

        /* 最小值 */
        private Map<String, BigDecimal> minMap = new HashMap<>(3);

        /**
         * Returns null when no value was seen, else the minimum rounded half-up to two places.
         * Example: 3.456 gives 3.46.
         */
        BigDecimal getMin(String propName) {
            if (minMap.get(propName) != null) {
                return minMap.get(propName).setScale(2, RoundingMode.HALF_UP);
            } else {
                return null;
            }
        }

        /* 最大值 */
        private Map<String, BigDecimal> maxMap = new HashMap<>(3);

        /**
         * Returns null when no value was seen, else the maximum rounded half-up to two places.
         */
        BigDecimal getMax(String propName) {
            if (maxMap.get(propName) != null) {
                return maxMap.get(propName).setScale(2, RoundingMode.HALF_UP);
            } else {
                return null;
            }
        }

        /* 总数 */
        private Map<String, BigDecimal> sumMap = new HashMap<>(3);

        /**
         * Returns null when no value was seen, else the total rounded half-up to two places.
         */
        BigDecimal getSum(String propName) {
            if (sumMap.get(propName) != null) {
                return sumMap.get(propName).setScale(2, RoundingMode.HALF_UP);
            } else {
                return null;
            }
        }

        /* 平均值 */
        private Map<String, Integer> countOfAvgMap = new HashMap<>(3);
        private Map<String, BigDecimal> avgMap = new HashMap<>(3);

        /**
         * Returns zero when no value was seen, else the sum divided by the count, rounded half-up
         * to two places. Example: 10 and 5 give 7.50.
         */
        BigDecimal getAvg(String propName) {
            if (!avgMap.containsKey(propName)) {
                return BigDecimal.ZERO;
            }
            BigDecimal sum = avgMap.get(propName);
            int count = countOfAvgMap.get(propName);
            return sum.divide(new BigDecimal(count), 2, RoundingMode.HALF_UP);
        }

        /* 数量 */
        private Map<String, Set<Long>> idSetMap = new HashMap<>(3);

        /**
         * Returns zero when no row reached CountFun for this property.
         */
        int getCount(String propName) {
            Set<Long> idSet = idSetMap.get(propName);
            return (idSet == null) ? 0 : idSet.size();
        }

        /* 最新值 */
        private Map<String, Long> lastTimeMap = new HashMap<>(3);
        private Map<String, Object> valueOfLastTimeMap = new HashMap<>(3);

        /**
         * Returns null when no row had both a time and a value.
         */
        Object getLastValue(String propName) {
            return valueOfLastTimeMap.get(propName);
        }

        /* 排名 */
        private Map<String, List<BigDecimal>> rankListMap = new HashMap<>(3);

        /**
         * The rank is the number of distinct values above the current bill's value plus one, so a
         * missing list means first. Only 1, 2 and 3 get their own suffixes; any other rank gets
         * "th", so 21 gives "21th".
         */
        String getRank(String propName) {
            int rank;
            List<BigDecimal> rankList = rankListMap.get(propName);
            if (rankList != null) {
                rank = rankList.size() + 1;
            } else {
                rank = 1;
            }

            String rankStr = "";
            switch (rank) {
                case 1:
                    rankStr = "1st";
                    break;
                case 2:
                    rankStr = "2nd";
                    break;
                case 3:
                    rankStr = "3rd";
                    break;
                default:
                    rankStr = rank + "th";
                    break;
            }

            return rankStr;
        }

    }
}
