/*
 * Reads a general-ledger balance for one accounting-dimension value taken from the current bill,
 * and returns it as a two-column list of account name and local-currency ending balance. execute
 * first evaluates the optional start-condition script against the bill. It then resolves the
 * accounting org, the account book and the current period, and normalises the dimension value.
 * With these it builds a JSON parameter map and calls the fi/gl BalanceService getBalance method.
 * Account-book and period lookups are stored on the SchemaContext from SchemaContext.get() and
 * reused on later calls with the same keys.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.StatisticsResult;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;

/**
 * <p>
 * 总账余额取数执行器
 */
public class GeneralLedgerExecutor implements DecisionExecutor {

    /**
     * Result columns requested from getBalance, serialized as the "selector" entry of the
     * parameter map. Of the returned columns, execute reads only "account" and "endlocal".
     */
    private Set<String> balanceFields = new HashSet<String>() {
        private static final long serialVersionUID = -6545388749618009605L;

        {
            add("account");
            add("assgrp");
            add("currency");
            add("beginfor");
            add("debitfor");
            add("creditfor");
            add("endfor");

            add("beginlocal");
            add("debitlocal");
            add("creditlocal");
            add("endlocal");

            add("yeardebitfor");
            add("yeardebitlocal");
            add("yearcreditfor");
            add("yearcreditlocal");

            add("beginqty");
            add("debitqty");
            add("creditqty");
            add("endqty");
            add("yeardebitqty");
            add("yearcreditqty");
        }
    };

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        GeneralLedger generalLedger = decision.getGeneralLedger();
        DynamicObject selfBill = ExecutorHelper.getSelfBill(context);
        // 自身单据不为空，判断启动条件
        if (null != selfBill && null != selfBill.getPkValue()) {
            if (!checkStartCondition(generalLedger.getStartCondition(), context, selfBill.getPkValue())) {
                DecisionResult result = new DecisionResult();
                result.setStatus("empty");
                result.setDecision(decision);
                result.setShowText(String.format(ResManager.loadKDString("%s : 启动条件不满足",
                        "GeneralLedgerExecutor_7", "data-idi-core", new Object[0]), decision.getName()));
                return result;
            }
        }
        String orgField = generalLedger.getOrgField();
        Object openOrgId = ExecutorHelper.getValueByName(selfBill, orgField, false);
        // A dotted org field that yields a non-numeric, non-null value is resolved again as the id
        // of the parent object on that path.
        if (null != openOrgId && !(openOrgId instanceof Number) && orgField.contains(".")) {
            openOrgId = ExecutorHelper.getParentObjectIdByName(selfBill, orgField);
        }
        // A referenced org object is reduced to its masterid so that a plain id is passed to the
        // lookups and the service.
        if (openOrgId instanceof DynamicObject) {
            openOrgId = ((DynamicObject) openOrgId).get("masterid");
        }
        // 核算组织id
        if (!(openOrgId instanceof Number) || ((Number) openOrgId).intValue() == 0) { // 核算组织id不存在
            SchemaExecutorLogger.error("open org id error![" + orgField + "][" + openOrgId + "]");
            throw new KDBizException(ResManager.loadKDString("核算组织不存在", "GeneralLedgerExecutor_1",
                    "data-idi-core", new Object[0]));
        }
        // 账簿id
        DynamicObject accountTable = getAccountTable((Number) openOrgId, generalLedger.getBookTypeId());
        if (null == accountTable) {
            SchemaExecutorLogger.error("account table not found![" + openOrgId + "][" + generalLedger
                    .getBookTypeId() + "]");
            throw new KDBizException(ResManager.loadKDString("账簿类型不存在",
                    "GeneralLedgerExecutor_2", "data-idi-core", new Object[0]));
        }

        Map<String, Object> param = new HashMap<>();
        param.put("orgId", openOrgId);
        param.put("bookTypeId", generalLedger.getBookTypeId());
        param.put("currencyId", generalLedger.getCurrencyId());
        param.put("accountTableId", accountTable.getLong("accountTableId"));
        Long periodType = accountTable.getLong("periodTypeId");
        // 根据账簿类型上的期间类型与当前日期，获取期间id
        if (periodType <= 0L) {
            periodType = 1L;
        }
        Long period = getCurrentPeriodByDate(periodType);
        if (null == period) {
            SchemaExecutorLogger.error("period is empty");
            throw new KDBizException(ResManager.loadKDString("根据账簿类型上的期间类型与当前日期，获得的期间为空",
                    "GeneralLedgerExecutor_3", "data-idi-core", new Object[0]));
        }
        // The period id is sent as a string, while orgId, bookTypeId and currencyId keep their
        // original types.
        param.put("periodId", String.valueOf(period));
        // 核算维度类型flexfield
        String asstactType = generalLedger.getAsstactTypeFlexField();
        // 核算维度类型不存在
        if (StringUtils.isEmpty(asstactType)) {
            SchemaExecutorLogger.error("asstactType is empty");
            throw new KDBizException(ResManager.loadKDString("核算维度类型不存在",
                    "GeneralLedgerExecutor_4", "data-idi-core", new Object[0]));
        }
        // 供应商id
        Object supplierId = ExecutorHelper.getValueByName(selfBill, generalLedger.getFieldNumber(), false);
        if (supplierId instanceof DynamicObject) {
            supplierId = ((DynamicObject) supplierId).get("masterid");
        }
        // For a string dimension value, the bd_asstacttype record with the configured flexfield
        // decides the conversion. For valuetype "1" with a value source whose primary key is long,
        // and for valuetype "2", the string must be an integer and is parsed. For example, "1001"
        // becomes 1001L, while "A01" throws. Other types keep the string unchanged.
        if (supplierId instanceof String) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_asstacttype",
                    "flexfield,valuetype,valuesource.number", new QFilter[]{new QFilter("flexfield", "=", asstactType)});
            if (null == dynamicObject) {
                // 核算维度类型不存在
                throw new KDBizException(ResManager.loadKDString("核算维度类型不存在",
                        "GeneralLedgerExecutor_4", "data-idi-core", new Object[0]));
            }
            String entityNumber = dynamicObject.getString("valuesource.number");
            String valueType = dynamicObject.getString("valuetype");
            // 基础资料
            if ("1".equals(valueType) && StringUtils.isNotEmpty(entityNumber)) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                Class primaryType = mainEntityType.getPrimaryKey().getPropertyType();
                if (primaryType.equals(long.class)) {
                    // 基础资料数字
                    boolean isInteger = IDIStringUtils.isInteger((String) supplierId);
                    if (!isInteger) {
                        SchemaExecutorLogger.error(String.format("supplier id error! [%s]", String.valueOf(supplierId)));
                        // 核算维度值不存在
                        throw new KDBizException(ResManager.loadKDString("核算维度值不存在",
                                "GeneralLedgerExecutor_5", "data-idi-core", new Object[0]));
                    }
                    supplierId = Long.valueOf((String) supplierId);
                }
            } else if ("2".equals(valueType)) { // 整数
                if (!IDIStringUtils.isInteger((String) supplierId)) {
                    SchemaExecutorLogger.error(String.format("supplier id error! [%s]", String.valueOf(supplierId)));
                    // 核算维度值不存在
                    throw new KDBizException(ResManager.loadKDString("核算维度值不存在",
                            "GeneralLedgerExecutor_5", "data-idi-core", new Object[0]));
                }
                supplierId = Long.valueOf((String) supplierId);
            }
        } else if (!(supplierId instanceof Number) || ((Number) supplierId).intValue() == 0) {
            SchemaExecutorLogger.error(String.format("supplier id error! [%s]", String.valueOf(supplierId)));
            throw new KDBizException(ResManager.loadKDString("核算维度值不存在",
                    "GeneralLedgerExecutor_5", "data-idi-core", new Object[0]));
        }

        // One dimension filter, flexfield name to value. The same single-element list is attached
        // to every account below.
        Map<String, Object> supplierItem = new HashMap<>();
        supplierItem.put(asstactType, supplierId);
        List<Map<String, Object>> supplier = new ArrayList<>();
        supplier.add(supplierItem);
        List<Long> accountViewIds = generalLedger.getAccountViewIds();
        // Without configured account view ids, the single configured account id is queried
        // instead.
        if (CollectionUtils.isEmpty(accountViewIds)) {
            accountViewIds = new ArrayList<>(1);
            accountViewIds.add(generalLedger.getAccountId());
        }
        Map<Long, List<Map<String, Object>>> accountAssgrp = new HashMap<>(accountViewIds.size());
        for (Long accountViewId : accountViewIds) {
            accountAssgrp.put(accountViewId, supplier);
        }
        param.put("accountAssgrp", accountAssgrp);
        param.put("selector", balanceFields);
        // The whole request travels as one JSON string carrying orgId, bookTypeId, currencyId,
        // accountTableId, periodId, accountAssgrp and selector.
        String paramStr = SerializationUtils.toJsonString(param);
        String balanceResult = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService",
                "getBalance", new Object[]{paramStr});
        // The service may return an empty string or the literal text "null". Both are treated as
        // no data.
        if (StringUtils.isEmpty(balanceResult) || "null".equals(balanceResult)) {
            throw new KDBizException(ResManager.loadKDString("没有数据", "GeneralLedgerExecutor_6",
                    "data-idi-core", new Object[0]));
        }
        StatisticsResult statisticsResult = new StatisticsResult();
        // The output is a header-less key/value style list with an empty title list. Each row
        // holds two cells.
        statisticsResult.setHeadMode(false);
        statisticsResult.setNotTable(true);
        statisticsResult.setTitleList(new ArrayList<>(2));
        List<Map> list = SerializationUtils.fromJsonStringToList(balanceResult, Map.class);
        if (list.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有数据", "GeneralLedgerExecutor_6",
                    "data-idi-core", new Object[0]));
        }

        // The account ids of all returned rows are loaded from bd_accountview in one batched
        // cached call. The resulting map is keyed by the same id objects used to look up names
        // below.
        Map<Object, DynamicObject> accountViewMap = BusinessDataServiceHelper.loadFromCache(
                list.stream().map(map -> map.get("account")).toArray(), "bd_accountview");
        List<List<Object>> tableData = new ArrayList<>(8);
        for (Map dataMap : list) {
            Number endLocalValue = (Number) dataMap.get("endlocal");
            // The check compares the printed form of endlocal. A null prints as "null", and only
            // values printing exactly "0" count as zero. Either case drops the row.
            String endLocalStr = String.valueOf(endLocalValue);
            if (!"null".equals(endLocalStr) && !"0".equals(endLocalStr)) {
                List<Object> rowData = new ArrayList<>(2);
                rowData.add(accountViewMap.get(dataMap.get("account")).getString("name"));
                rowData.add(ExecutorHelper.currencyToString(endLocalValue));
                tableData.add(rowData);
            }
        }
        statisticsResult.setDataTable(tableData);
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setStatisticsResult(statisticsResult);
        // Logs the request parameters together with the final result for tracing a decision run.
        SchemaExecutorLogger.info(decision.getName() + "\nparam:" + param + "\nresult:" + result + "\ndecisionResult:"
                + IDIJSONUtils.toJsonString(result));
        return result;
    }

    /**
     * Finds the account book for an org and book type, returning a row with the aliased columns
     * accountTableId and periodTypeId that execute reads. A value already stored on the
     * SchemaContext is used first. Otherwise gl_accountbook is queried, the first row is taken,
     * and that row is stored for the same org and book type. Returns null when no book matches.
     */
    private DynamicObject getAccountTable(Number orgId, Number bookTypeId) {
        SchemaContext schemaContext = SchemaContext.get();
        if (null != schemaContext && null != schemaContext.getCurrentGLAccountTable(orgId, bookTypeId)) {
            return schemaContext.getCurrentGLAccountTable(orgId, bookTypeId);
        }
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
        // The aliases in the select string must match the names passed to getLong in execute.
        DynamicObjectCollection collection = QueryServiceHelper.query("gl_accountbook", "accounttable.id " +
                        "accountTableId, periodtype.id periodTypeId", new QFilter[]{orgFilter, bookFilter},
                null);
        if (!collection.isEmpty()) {
            DynamicObject object = (DynamicObject) collection.get(0);
            if (null != schemaContext) {
                schemaContext.setCurrentGLAccountTable(orgId, bookTypeId, object);
            }
            return object;
        }
        return null;
    }

    /**
     * Returns the id of the period of the given type that covers today, caching it on the
     * SchemaContext per period type. Returns null when no period matches.
     */
    private Long getCurrentPeriodByDate(Long periodType) {
        SchemaContext schemaContext = SchemaContext.get();
        if (null != schemaContext && null != schemaContext.getCurrentGLPeriodId(periodType)) {
            return schemaContext.getCurrentGLPeriodId(periodType);
        }
        Date date = KDDateUtils.today();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Today is compared at 23:59:59. Any period whose begin date falls earlier on the same day
        // therefore passes the begin-date test.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        QFilter beginDateFilter = new QFilter("beginDate", "<=", calendar.getTime());
        QFilter endDateFilter = new QFilter("enddate", ">=", calendar.getTime());
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
        DynamicObjectCollection period = QueryServiceHelper.query("bd_period",
                "id,number,name",
                new QFilter[]{beginDateFilter, endDateFilter, periodTypeFilter},
                "number");
        if (!period.isEmpty()) {
            Long periodId = ((DynamicObject) period.get(0)).getLong("id");
            if (null != periodId) {
                if (null != schemaContext) {
                    schemaContext.setCurrentGLPeriodId(periodType, periodId);
                }
                return periodId;
            }
        }
        return null;
    }

    /**
     * Returns true when there is no condition or its script is empty. Otherwise the bill is
     * reloaded with all fields, and the entries the script refers to are collected. More than one
     * referenced entry is rejected. With exactly one entry, the script runs once per entry row and
     * succeeds on the first match. A bill with zero rows in that entry fails the condition. With
     * no entry reference, the script runs once with row index 0.
     */
    private boolean checkStartCondition(IDICondition startCondition, SchemaContext context, Object pkValue) {
        if (null != startCondition && StringUtils.isNotEmpty(startCondition.getScript())) {
            DynamicObject loadAllFieldObj = BusinessDataServiceHelper.loadSingle(pkValue, context.getEntityType());
            MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(context.getEntityType());
            Set<String> propSet = ScriptUtils.getEntries(srcEntityType, startCondition
                    .getScript(), new String[]{context.getEntityType()});
            if (propSet.size() > 1) {
                throw new KDBizException(
                        ResManager.loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12",
                                "data-idi-core", new Object[0]));
            }
            Map<String, Object> ctx = new HashMap<>(1);
            // The script reads the bill under the key formed by the entity type followed by
            // "_billObj".
            ctx.put(context.getEntityType() + "_billObj", loadAllFieldObj);
            DynamicObjectType dynamicObjectType = loadAllFieldObj.getDynamicObjectType();
            if (propSet.size() == 1) {
                String startConditionEntry = propSet.iterator().next();
                int sourceEntrySize = loadAllFieldObj.getDynamicObjectCollection(startConditionEntry).size();
                for (int i = 0; i < sourceEntrySize; i++) {
                    if (canStart(startCondition, ctx, loadAllFieldObj, dynamicObjectType, i)) {
                        return true;
                    }
                }
                return false;
            } else {
                return canStart(startCondition, ctx, loadAllFieldObj, dynamicObjectType, 0);
            }
        }
        return true;
    }

    /**
     * Evaluates the condition for one entry row. Locale-dependent field references are resolved
     * against the bill first. Entry references are then rewritten to the given row index before
     * the script runs with ctx.
     */
    private boolean canStart(IDICondition startCondition, Map<String, Object> ctx,
                             DynamicObject bizObj, DynamicObjectType mainType, int entryIndex) {
        String script = startCondition.getScript();
        String entityType = mainType.getName();
        ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
        String localeScript = scriptLocaleFieldHandler.processLocaleField(script, new String[]{entityType}, bizObj);
        String entryScript = ScriptUtils.supportEntryProperty(mainType, localeScript, entryIndex);
        Object result = ScriptFormIdHandler.runScript(entityType, null, ctx, entryScript);
        // The script must produce a Boolean. The result is cast and unboxed directly, so any other
        // type or null fails with an exception instead of returning false.
        return (Boolean) result;
    }
}
