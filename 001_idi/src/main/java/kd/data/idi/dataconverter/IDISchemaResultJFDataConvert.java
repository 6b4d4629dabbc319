/*
 * Turns a check run into the flat maps JF reads. The input is either an in-memory SchemaResult
 * with its Schema, or a stored run header with its item rows. Both paths go through addItems and
 * createItem, which turn each decision result into one item map, or one per rule result, under the
 * same five keys. Only constants are kept, so one instance can convert any number of runs.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 方案检查结果转换，转换为 JF 需要的数据格式：方案、状态、得分及每个检查项的结果。
 * Works on a SchemaResult in memory or on a stored idi_schemaexeresult row with its
 * idi_itemexeresult rows.
 */
public class IDISchemaResultJFDataConvert extends IDISchemaResultDataConvert {

    /**
     * These keys are the JF output format; renaming one changes what the client receives.
     */
    private static final String JF_SCHEMA_ID = "schemaId";
    private static final String JF_SCHEMA_NUMBER = "schemaNumber";
    private static final String JF_SCHEMA_NAME = "schemaName";
    private static final String JF_STATUS = "status";
    private static final String JF_SCORE = "score";
    private static final String JF_MESSAGE = "message";
    private static final String JF_ITEMS = "items";
    private static final String JF_AREA = "area";
    private static final String JF_ITEM = "item";
    private static final String JF_MATCHTYPE = "matchType";
    private static final String JF_SHOWTEXT = "showText";

    /**
     * A success result lists every decision result by area; any other status carries its text
     * under "message" and an empty item list. A negative score (not scored, still running) is
     * left out.
     */
    @Override
    public Map<String, Object> convertObject(SchemaResult result, Schema schema) {
        // Insertion order is kept, so keys come out as schema fields, status, score, items, then
        // message.
        Map<String, Object> map = new LinkedHashMap<>();
        if (schema != null) {
            map.put(JF_SCHEMA_ID, schema.getId());
            map.put(JF_SCHEMA_NUMBER, schema.getNumber());
            map.put(JF_SCHEMA_NAME, schema.getName());
        }
        map.put(JF_STATUS, result.getStatus());
        if (result.getScore() >= 0) {
            map.put(JF_SCORE, result.getScore());
        }
        List<Map<String, Object>> items = new ArrayList<>(10);
        // The list is put into the map before it is filled, so every early return still carries an
        // empty items list.
        map.put(JF_ITEMS, items);
        // Case is ignored, so "SUCCESS" also counts as success. A null status is not success, and
        // getErrorSchemaText then gives the default load-error text.
        if (!"success".equalsIgnoreCase(result.getStatus())) {
            map.put(JF_MESSAGE, getErrorSchemaText(ResManager.loadKDString("数据加载异常，请联系管理员",
                "IDISchemaResultPCDataConvert_0", "data-idi-core", new Object[0]), result.getStatus()));
            return map;
        }
        if (result.getAreaResults() == null) {
            return map;
        }
        for (AreaResult areaResult : result.getAreaResults()) {
            if (areaResult.getDecisionResults() == null) {
                continue;
            }
            String areaTitle = areaResult.getArea() == null ? null : areaResult.getArea().getTitle();
            for (DecisionResult decisionResult : areaResult.getDecisionResults()) {
                // Null results are skipped. A result without a decision still yields items with
                // null item and matchType, and its showText falls back to that null item.
                if (decisionResult != null) {
                    Decision decision = decisionResult.getDecision();
                    addItems(items, areaTitle, decision == null ? null : decision.getName(),
                        decision == null ? null : decision.getMatchType(), decisionResult);
                }
            }
        }
        return map;
    }

    /**
     * Converts a stored run: the header gives the schema, bill and run status (running,
     * succeed or failed); each item row gives its decision result from result_tag, or its own
     * row status while it has no result yet.
     */
    public Map<String, Object> convertObject(DynamicObject schemaResult, List<DynamicObject> itemResults) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", schemaResult.get("id"));
        Object schemaId = schemaResult.get("schema");
        // The schema value may be a loaded reference object or a bare id; either way only the id
        // goes out.
        map.put(JF_SCHEMA_ID, schemaId instanceof DynamicObject ? ((DynamicObject) schemaId).getPkValue() : schemaId);
        map.put("billId", schemaResult.getString("billid"));
        map.put("billType", schemaResult.getString("billtype"));
        map.put("createDate", schemaResult.getDate("createdate"));
        map.put(JF_STATUS, schemaResult.getString("status"));
        List<Map<String, Object>> items = new ArrayList<>(itemResults == null ? 0 : itemResults.size());
        map.put(JF_ITEMS, items);
        if (itemResults == null) {
            return map;
        }
        for (DynamicObject itemResult : itemResults) {
            DecisionResult decisionResult = null;
            String resultTag = itemResult.getString("result_tag");
            if (StringUtils.isNotEmpty(resultTag)) {
                try {
                    // A result_tag that fails to parse is logged and treated as no result. The row
                    // still appears with its own status, so one bad row does not fail the whole
                    // run.
                    decisionResult = IDIJSONUtils.cast(resultTag, DecisionResult.class);
                } catch (Exception e) {
                    SchemaExecutorLogger.error("IDISchemaResultJFDataConvert result_tag parse error", e);
                }
            }
            String area = itemResult.getString("area");
            String item = itemResult.getString("item");
            String matchType = itemResult.getString("matchtype");
            if (decisionResult == null) {
                // No show text is given, so createItem uses the item name instead.
                items.add(createItem(area, item, matchType, itemResult.getString("status"), null));
            } else {
                addItems(items, area, item, matchType, decisionResult);
            }
        }
        return map;
    }

    /**
     * One item for a decision result, or one per rule result where the decision carries them
     * (linked bill and attachment checks), as the PC card shows one row each.
     */
    private void addItems(List<Map<String, Object>> items, String area, String item, String matchType,
                          DecisionResult decisionResult) {
        // Linked bill results win. Attachment results are used only when the linked list is null,
        // so an empty linked list gives a single item rather than falling back. For example, a
        // null linked list with three attachment results gives three items that share area, item
        // and matchType but each carry their own status and text.
        List<LinkUpBillResult> ruleResults = decisionResult.getLinkUpBillResults() != null
            ? decisionResult.getLinkUpBillResults() : decisionResult.getAttachmentResults();
        if (ruleResults == null || ruleResults.isEmpty()) {
            items.add(createItem(area, item, matchType, decisionResult.getStatus(), decisionResult.getShowText()));
            return;
        }
        for (LinkUpBillResult ruleResult : ruleResults) {
            items.add(createItem(area, item, matchType, ruleResult.getStatus(), ruleResult.getShowText()));
        }
    }

    private Map<String, Object> createItem(String area, String item, String matchType, String status, String showText) {
        Map<String, Object> itemMap = new LinkedHashMap<>();
        itemMap.put(JF_AREA, area);
        itemMap.put(JF_ITEM, item);
        itemMap.put(JF_MATCHTYPE, matchType);
        itemMap.put(JF_STATUS, status);
        // An empty or null show text falls back to the item name. For example, item "Invoice
        // check" with show text "" appears as "Invoice check".
        itemMap.put(JF_SHOWTEXT, StringUtils.isEmpty(showText) ? item : showText);
        return itemMap;
    }
}
