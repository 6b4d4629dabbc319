/*
 * Stores and reads the results of a schema run in two entities: one header row in
 * idi_schemaexeresult per run and one item row per decision in idi_itemexeresult, linked by
 * schemaresultid. Headers and items start as running; items are later given a final status, a
 * serialized DecisionResult and a deduction, and updateSchemaStatusItemExitFailed then rolls the
 * item statuses up into the header. On the read side, queryLastSchemaResult finds the newest
 * matching header, isRunning uses it to refuse a new run while one is in progress, and build
 * rebuilds a SchemaResult from the item rows against the current schema. querySchemaResultByBill
 * groups every header of a bill with its items.
 */
package kd.data.idi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 结果存储的工具类
 */
public class SchemaExeResultHelper {

    /**
     * Values written to the status field of both entities; build treats any header status other
     * than running as finished.
     */
    public static final String STATUS_RUNNING = "running";
    public static final String STATUS_SUCCEED = "succeed";
    public static final String STATUS_FAILED = "failed";



    /**
     * Saves a new running header and returns the id assigned on save. The bill id is stored as a
     * string, matching the string comparison used by the bill filters when querying.
     */
    public static long createSchemaResult(long schemaId, long billId, String billType, String pageId) {
        DynamicObject schemaResult = createSchemaResultCommon();
        schemaResult.set("schema_id", schemaId);
        schemaResult.set("billid", String.valueOf(billId));
        schemaResult.set("billtype_id", billType);
        schemaResult.set("pageid", pageId);
        SaveServiceHelper.save(new DynamicObject[]{schemaResult});
        return schemaResult.getLong("id");
    }

    /**
     * Builds an unsaved header stamped with the current user, org, trace id and time. It starts as
     * running, so isRunning reports true for it until updateStatus changes the status.
     */
    public static DynamicObject createSchemaResultCommon() {
        DynamicObject schemaResult = BusinessDataServiceHelper.newDynamicObject("idi_schemaexeresult");
        RequestContext rc = RequestContext.get();
        schemaResult.set("creater_id", rc.getCurrUserId());
        schemaResult.set("createdate", new Date());
        schemaResult.set("org_id", rc.getOrgId());
        schemaResult.set("traceid", rc.getTraceId());
        schemaResult.set("status", STATUS_RUNNING);
        return schemaResult;
    }

    /**
     * Loads only id and status, so the update writes back just the new status.
     */
    public static void updateStatus(long id, String status) {
        DynamicObject schemaResult = BusinessDataServiceHelper.loadSingle(id, "idi_schemaexeresult", "id," +
                "status");
        schemaResult.set("status", status);
        SaveServiceHelper.update(schemaResult);
    }
    /**
     * Saves a running item row for one decision and returns its id, which updateItemResultStatus
     * needs later.
     */
    public static long createItemResult(long schemaResultId, String areaId, String areaName, Decision decision) {
        DynamicObject itemResult = BusinessDataServiceHelper.newDynamicObject("idi_itemexeresult");
        createItemResultObj(itemResult, schemaResultId, areaId, areaName, decision);
        SaveServiceHelper.save(new DynamicObject[]{itemResult});
        return itemResult.getLong("id");
    }

    /**
     * Creates the instance from the given type and fills it without saving, so callers can collect
     * rows and save them together.
     */
    public static DynamicObject createItemResultObj(DynamicObjectType itemResultType, long schemaResultId,
                                                    String areaId, String areaName, Decision decision) {
        DynamicObject itemResult = (DynamicObject) itemResultType.createInstance();
        return createItemResultObj(itemResult, schemaResultId, areaId, areaName, decision);
    }

    /**
     * The decision must be non-null, since its getters are called; the whole decision is also kept
     * as JSON in config_tag. The row stays running until updateItemResultObjStatus sets a final
     * status.
     */
    public static DynamicObject createItemResultObj(DynamicObject itemResult, long schemaResultId,
                                                    String areaId, String areaName, Decision decision) {
        itemResult.set("schemaresultid", schemaResultId);
        itemResult.set("areaid", areaId);
        itemResult.set("area", areaName);
        itemResult.set("itemid", decision.getPk());
        itemResult.set("item", decision.getName());
        itemResult.set("matchtype", decision.getMatchType());
        itemResult.set("config_tag", IDIJSONUtils.toJsonString(decision));
        itemResult.set("status", STATUS_RUNNING);
        itemResult.set("createdate", new Date());
        return itemResult;
    }


    /**
     * Loads only the fields that updateItemResultObjStatus changes, then writes them back.
     */
    public static void updateItemResultStatus(long id, String status, DecisionResult result, BigDecimal deduction) {
        DynamicObject itemResult = BusinessDataServiceHelper.loadSingle(id, "idi_itemexeresult", "id,result_tag," +
                "deduction,status");

        updateItemResultObjStatus(itemResult, status, result, deduction);

        SaveServiceHelper.update(itemResult);
    }

    /**
     * Only sets the fields; the caller must save or update the object. The result is stored as
     * JSON so build can read it back with IDIJSONUtils.cast.
     */
    public static void updateItemResultObjStatus(DynamicObject itemResult, String status, DecisionResult result,
                                                 BigDecimal deduction) {
        itemResult.set("status", status);
        itemResult.set("result_tag", IDIJSONUtils.toJsonString(result));
        itemResult.set("deduction", deduction);
    }


    /**
     * A single failed item marks the header failed. Otherwise it becomes succeed, even when it has
     * no items or some items are still running.
     */
    public static void updateSchemaStatusItemExitFailed(long schemaResultId) {
        if (QueryServiceHelper.exists(
                "idi_itemexeresult",
                new QFilter[]{
                        new QFilter("schemaresultid", QCP.equals, schemaResultId),
                        new QFilter("status", QCP.equals, STATUS_FAILED)
                })) {
            //如果有任何一个异常则标记为失败
            SchemaExeResultHelper.updateStatus(schemaResultId, SchemaExeResultHelper.STATUS_FAILED);
        } else {
            //全部成功则标记为成功
            SchemaExeResultHelper.updateStatus(schemaResultId, SchemaExeResultHelper.STATUS_SUCCEED);
        }

    }

    /**
     * A filter is added only for each argument that is given: a null schema, an empty pageId, a
     * billId of zero or less, or an empty billType adds no condition. With none given, the newest
     * header of all is returned.
     */
    public static DynamicObject queryLastSchemaResult(Schema schema, long billId, String billType, String pageId) {
        List<QFilter> filterList = new ArrayList<>(4);

        if (schema != null) {
            //schema的筛选条件
            Long schemaId = schema.getId();
            QFilter schemaFilter = new QFilter("schema", QCP.equals, schemaId);
            filterList.add(schemaFilter);
        }

        if (!StringUtils.isEmpty(pageId)) {
            //pageId的筛选条件
            QFilter pageFilter = new QFilter("pageid", QCP.equals, pageId);
            filterList.add(pageFilter);
        }

        if (billId > 0) {
            //billId的筛选条件
            QFilter billIdFilter = new QFilter("billid", QCP.equals, String.valueOf(billId));
            filterList.add(billIdFilter);
        }

        if (!StringUtils.isEmpty(billType)) {
            //billType的筛选条件
            QFilter billTypeFilter = new QFilter("billtype", QCP.equals, billType);
            filterList.add(billTypeFilter);
        }

        DynamicObjectCollection list = QueryServiceHelper.query("SchemaExeResultHelper.querySchemaResult",
                "idi_schemaexeresult",
                "id,schema,pageid,billid,billtype,status", filterList.toArray(new QFilter[0]),
                "createdate desc", 1);
        // The query is sorted by createdate descending and limited to one row, so this is the
        // newest match, or null when nothing matches.
        return list.size() == 0 ? null : list.get(0);
    }

    /**
     * Uses one query for the headers and one IN query for all their items, rather than one query
     * per header. Headers without items map to an empty list. An empty entityNumber means no
     * bill-type filter.
     */
    public static Map<DynamicObject, List<DynamicObject>> querySchemaResultByBill(String billId, String entityNumber) {
        QFilter idFilter = new QFilter("billid", QCP.equals, billId);
        QFilter[] filters;
        if (StringUtils.isEmpty(entityNumber)) {
            filters = new QFilter[]{idFilter};
        } else {
            QFilter entityFilter = new QFilter("billtype", QCP.equals, entityNumber);
            filters = new QFilter[]{idFilter, entityFilter};
        }
        //1. 查表头
        DynamicObjectCollection schemaResultCol = QueryServiceHelper.query("idi_schemaexeresult",
                "id,billid,billtype,schema,createdate,status", filters);
        List<Long> schemaResultIdList = new ArrayList<>(schemaResultCol.size());
        //key为方案执行结果,value为其下的决策项执行结果
        Map<DynamicObject, List<DynamicObject>> resultMap = new HashMap<>(schemaResultCol.size());
        // resultMap is keyed by the header row object, not by id, so this id-to-row map is needed
        // to find each item's header.
        Map<Long, DynamicObject> idToObjMap = new LinkedHashMap<>(schemaResultCol.size());
        for (DynamicObject schemaObject : schemaResultCol) {
            schemaResultIdList.add(schemaObject.getLong("id"));
            resultMap.put(schemaObject, new ArrayList<>(10));
            idToObjMap.put(schemaObject.getLong("id"), schemaObject);
        }

        DynamicObjectCollection itemResultCol = QueryServiceHelper.query("idi_itemexeresult",
                "schemaresultid,area,item,matchtype,result_tag,status",
                new QFilter[]{
                        new QFilter("schemaresultid", QCP.in, schemaResultIdList)
                });
        // Every item was selected by an id from schemaResultIdList, so the lookups below find a
        // header and its list.
        for (DynamicObject itemResultObject : itemResultCol) {
            Long schemaResultId = itemResultObject.getLong("schemaresultid");
            DynamicObject schemaObject = idToObjMap.get(schemaResultId);
            List<DynamicObject> list = resultMap.get(schemaObject);
            list.add(itemResultObject);
        }
        return resultMap;
    }


    /**
     * 最近的一次检测是否还是执行中,避免检测中开始执行新的
     */
    public static boolean isRunning(Schema schema, long billId, String billType, String pageId) {
        DynamicObject schemaResultObj = queryLastSchemaResult(schema, billId, billType, pageId);
        if (schemaResultObj != null) {
            String schemaStatus = schemaResultObj.getString("status");
            boolean isRunning = STATUS_RUNNING.equals(schemaStatus);
            if (isRunning) {
                SchemaExecutorLogger.info("is running pageId:" + pageId);
            }
            return isRunning;
        }
        return false;
    }

    /**
     * 查询决策项结果并组装一个schemaResult
     */
    public static Pair<SchemaResult, Boolean> build(DynamicObject schemaResult, Schema schema, long billId,
                                                    String billType, String pageId) {
        boolean end = true;
        if (schemaResult != null) {
            long schemaResultId = schemaResult.getLong("id");
            String schemaStatus = schemaResult.getString("status");
            //1.查询决策项执行结果
            DynamicObjectCollection itemResult = QueryServiceHelper.query("idi_itemexeresult",
                    "areaid,itemid,result_tag,deduction,status",
                    new QFilter[]{
                            new QFilter("schemaresultid", QCP.equals, schemaResultId)
                    });
            // Groups item rows by area id, then by decision id. A later row with the same area and
            // decision replaces an earlier one.
            Map<String, Map<String, DynamicObject>> itemMap = new HashMap<>(10);
            for (DynamicObject itemDynamicObject : itemResult) {
                String areaId = itemDynamicObject.getString("areaid");
                String itemId = itemDynamicObject.getString("itemid");
                Map<String, DynamicObject> map = itemMap.get(areaId);
                if (CollectionUtils.isEmpty(map)) {
                    map = new HashMap<>(5);
                    itemMap.put(areaId, map);
                }
                map.put(itemId, itemDynamicObject);
            }

            SchemaResult sr = new SchemaResult();
            sr.setStatus("success");
            // The run counts as ended unless the header itself is still running, whatever the item
            // statuses are.
            end = !STATUS_RUNNING.equals(schemaStatus);

            BigDecimal score = BigDecimal.ZERO;

            //注意这里遍历的是 schema 而不是 itemMap
            //方案在执行中被修改时会出现不命中的情况
            List<Area> areaList = schema.getArea();
            List<AreaResult> areaResultList = new ArrayList<>(areaList.size());
            sr.setAreaResults(areaResultList);
            // Every area in the schema gets an AreaResult, even one with no decisions or no stored
            // rows, so the result lists areas in schema order.
            for (Area area : areaList) {
                AreaResult areaResult = new AreaResult();
                areaResult.setArea(area);
                areaResultList.add(areaResult);

                List<Decision> decisionList = area.getDecision();
                if (decisionList == null) {
                    continue;
                }
                Map<String, DynamicObject> itemResultMap = itemMap.get(area.getPk());
                if (CollectionUtils.isEmpty(itemResultMap)) {
                    SchemaExecutorLogger.info("modified area when schema running");
                    continue;
                }

                // Set when any enabled decision in this area still has a running row; such rows
                // add neither a result nor a deduction.
                boolean hasRunning = false;
                for (Decision decision : decisionList) {
                    // Disabled decisions are skipped entirely and add nothing to the score.
                    if (decision.isEnabled()) {
                        DynamicObject itemResultObj = itemResultMap.get(decision.getPk());
                        if (itemResultObj == null) {
                            SchemaExecutorLogger.info("modified decision when schema running");
                            continue;
                        }
                        if (STATUS_RUNNING.equals(itemResultObj.getString("status"))) {
                            hasRunning = true;
                        } else {
                            // A finished row whose result_tag is empty or cannot be parsed adds no
                            // result, and its deduction is not added to the score either.
                            String resultTag = itemResultObj.getString("result_tag");
                            if (!StringUtils.isEmpty(resultTag)) {
                                DecisionResult result = (DecisionResult) IDIJSONUtils.cast(resultTag,
                                        DecisionResult.class);
                                if (result != null) {
                                    //执行完再把结果放回去
                                    result.setDecision(decision);
                                    // The score is the sum of the deductions of the parsed
                                    // results. For example, deductions of 2.4 and 3.3 give 5.7.
                                    score = score.add(itemResultObj.getBigDecimal("deduction"));
                                    areaResult.addDecisionResult(result);
                                }
                            }
                        }
                    }
                }//end of decision

                // One loading placeholder per area is added, however many of its decisions are
                // still running.
                if (hasRunning) {
                    DecisionResult result = new DecisionResult();
                    result.setStatus("loading");
                    String loadMessage =
                            ResManager.loadKDString("检查结果加载中……", "SchemaParallelExecutor_0", "data-idi" +
                                            "-core"
                                    , new Object[0]);
                    result.setShowText(loadMessage);
                    areaResult.addDecisionResult(result);
                }
            }//end of area

            // Score codes: in score mode, the rounded sum once the run has ended; -1 for other
            // modes once ended; -2 while the header is running.
            if (end) {
                if (AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode())) {
                    // HALF_UP to zero places: 5.7 becomes 6, 5.5 becomes 6 and 5.4 becomes 5.
                    score = score.setScale(0, RoundingMode.HALF_UP);
                    sr.setScore(score.intValue());
                } else {
                    sr.setScore(-1);
                }
            } else {
                sr.setScore(-2);// 执行中
            }
            return new Pair<>(sr, end);
        }
        // Reached only when no header was given; no items are queried and the status is exception.
        SchemaResult sr = new SchemaResult();
        sr.setStatus("exception");
        return new Pair<>(sr, end);
    }
}
