/*
 * Gathers usage figures for enabled schemes in one pass over the idi_schema table. Each enabled
 * row is counted, and its rule_tag JSON is parsed into areas and decisions to count enabled
 * checks. Its source entity, once per distinct entity, goes to accumulatedSourceAccount, which
 * counts that entity's records created in the given time range. The result map always holds the
 * four keys enableCount, enableSourceCount, enableConfigCount and totalCount, with zero for any
 * figure that was never reached.
 */
package kd.data.idi.data.statistics;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.InvoiceConfigCustom;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 方案数量统计
 */
public class SchemeQuantityStatistics {

    /**
     * Any exception, including one thrown while counting a source entity, ends the loop and is
     * only logged, so the returned counts cover just the rows read before it.
     */
    public static Map<String, Integer> getDecisionInfo(Date startTime, Date endTime) {
        int enableCount = 0;
        int enableSourceCount = 0;
        int enableConfigCount = 0;
        int totalCount = 0;
        // 有效的方案
        QFilter[] enableFilter = {new QFilter("enable", "=", "1")};
        // Rows come ordered by id and carry only the id, source entity number and rule_tag
        // columns.
        try (DataSet ds = QueryServiceHelper.queryDataSet("getDecisionInfo", "idi_schema", "id,sourceentitynumber,rule_tag", enableFilter, "id")) {
            if (null != ds) {
                HashSet<String> sourceTypeSet = new HashSet<>(16);
                while (ds.hasNext()) {
                    Row next = ds.next();
                    enableCount++;
                    // A row with a missing or empty rule_tag adds nothing to the check count but
                    // still reaches the source entity step below.
                    String rule_tag = next.getString("rule_tag");
                    if (rule_tag != null && !rule_tag.isEmpty()) {
                        Schema schema = IDIJSONUtils.cast(rule_tag, Schema.class);
                        // This continue and the next one move on to the next scheme row, so a
                        // rule_tag that parses to null or has no areas also skips counting that
                        // row's source entity.
                        if (schema == null) {
                            continue;
                        }
                        List<Area> areaList = schema.getArea();
                        if (areaList == null || areaList.isEmpty()) {
                            continue;
                        }
                        // 统计规则的启用数量
                        for (Area area : areaList) {
                            List<Decision> decisionList = area.getDecision();
                            if (decisionList == null || decisionList.isEmpty()) {
                                continue;
                            }

                            for (Decision decision : decisionList) {
                                // A decision of any type other than invoice counts as one check.
                                // An invoice decision instead adds one per enabled invoice flag
                                // plus one per custom entry, and nothing when it has no invoice
                                // config. For example, an invoice decision with only the duplicate
                                // and cross-one-year flags on and two custom entries adds 4.
                                if (!MatchType.INVOICE.getType().equals(decision.getMatchType())) {
                                    enableConfigCount++;
                                    continue;
                                }
                                InvoiceConfig invoiceConfig = decision.getInvoiceConfig();
                                if (invoiceConfig == null) {
                                    continue;
                                }
                                if (invoiceConfig.isCertifiedOfInvoice()) {
                                    enableConfigCount++;
                                }
                                if (invoiceConfig.isDuplicate()) {
                                    enableConfigCount++;
                                }
                                if (invoiceConfig.isCheckInvoiceHeader()) {
                                    enableConfigCount++;
                                }
                                if (invoiceConfig.isBuyerTaxCode()) {
                                    enableConfigCount++;
                                }
                                if (invoiceConfig.isCompletedOfSalerInfo()) {
                                    enableConfigCount++;
                                }
                                if (invoiceConfig.isCompletedOfBuyerInfo()) {
                                    enableConfigCount++;
                                }
                                if (invoiceConfig.isFullAmountOfAllInvoices()) {
                                    enableConfigCount++;
                                }
                                if (invoiceConfig.isCrossOneYear()) {
                                    enableConfigCount++;
                                }
                                if (invoiceConfig.isContinuousNumber()) {
                                    enableConfigCount++;
                                }
                                List<InvoiceConfigCustom> customList = invoiceConfig.getCustomList();
                                if (customList != null) {
                                    enableConfigCount += customList.size();
                                }
                            }
                        }
                    }

                    // 统计单据源数据的数量
                    String sourceEntity = next.getString("sourceentitynumber");
                    // 避免重复统计
                    if (sourceTypeSet.add(sourceEntity)) {
                        // Set.add returns false for an entity already seen, so each distinct
                        // source entity is queried and added to totalCount once, however many
                        // schemes use it.
                        totalCount += accumulatedSourceAccount(sourceEntity, startTime, endTime);
                    }
                }
                // This is the number of distinct source entities seen, which leaves out rows
                // skipped by the continues above.
                enableSourceCount = sourceTypeSet.size();
            }
        } catch (Exception ex) {
            SchemaExecutorLogger.error("getDecisionInfo error", ex);
        }
        Map<String, Integer> result = new HashMap<>(4);
        result.put("enableCount", enableCount);
        result.put("enableSourceCount", enableSourceCount);
        result.put("enableConfigCount", enableConfigCount);
        result.put("totalCount", totalCount);
        SchemaExecutorLogger.info(String.format("getDecisionInfo result：%s", IDIJSONUtils.toJsonString(result)));
        return result;
    }

    /**
     * 单据累计数量
     *
     * @param sourceEntity sourceEntity
     * @return Integer
     */
    private static Integer accumulatedSourceAccount(String sourceEntity, Date startTime, Date endTime) {
        // Returns 0 when the entity has no metadata or no createtime field, so such entities add
        // nothing to totalCount.
        int count = 0;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(sourceEntity);
        if (dataEntityType != null && dataEntityType.getFields().containsKey("createtime")) {
            // The range is half-open: a record created exactly at startTime counts and one created
            // exactly at endTime does not, so back-to-back ranges never count a record twice.
            QFilter[] timeFilter = {new QFilter("createtime", ">=", startTime)
                    .and("createtime", "<", endTime)};
            try (DataSet sourceDs = QueryServiceHelper.queryDataSet("SchemeQuantityStatistics#querySourceEntity",
                    sourceEntity, "id", timeFilter, null)) {
                count = sourceDs.count("id", true);
            }
        }
        return count;
    }
}
