/*
 * Runs each enabled decision as a separate task through IDITaskManager and returns at once, with
 * placeholder "loading" results and a score of -2. execute first creates a persisted schema result
 * record. It then builds a SchemaParallelContext carrying that record's id and the page id, and
 * hands it to executeSchema. Each DecisionExecutorTask creates an item result object and adds it
 * to a shared synchronized list. The outstanding-task counter decides which task finishes the run:
 * that task saves all item results, updates the schema status and clears shared state.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaParallelContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

public class SchemaParallelExecutor extends SchemaExecutor {

  /**
   * Counts tasks that were submitted but have not finished. It lives on the executor instance, so
   * runs that share one instance share the count.
   */
  private AtomicInteger taskCount = new AtomicInteger(0);

  /**
   * Works like the superclass's bill-loading buildContext, but creates a SchemaParallelContext and
   * records the page id.
   */
  public SchemaParallelContext buildContext(Schema schema, String entityType, Long billId, String pageId) {
    SchemaParallelContext schemaParallelContext = new SchemaParallelContext();
    buildContextCore(schemaParallelContext, schema, entityType);
    schemaParallelContext.setBillId(billId);
    long tS1 = System.currentTimeMillis();
    Set<String> propSet = schema.extractProperties(entityType);
    DynamicObject bizObj = ExecutorHelper.loadObject(billId, entityType, propSet);
    SchemaExecutorLogger.info(String.format("loadbillobject %s cost: %dms", billId, System.currentTimeMillis() - tS1));
    schemaParallelContext.setSelfBill(bizObj);
    schemaParallelContext.setPageId(pageId);
    return schemaParallelContext;
  }

  /**
   * The record id is created before anything else, so a failure while building the context or
   * submitting tasks can still be marked "failed". In that case the caller gets a result whose
   * status is "exception".
   */
  public SchemaResult execute(Schema schema, String entityType, Long billId, String pageId) {
    long schemaResultId = SchemaExeResultHelper.createSchemaResult(schema.getId(), billId, entityType, pageId);
    SchemaResult schemaResult;
    try {
      SchemaParallelContext schemaContext = buildContext(schema, entityType, billId, pageId);
      schemaContext.setSchemaResultId(schemaResultId);
      SchemaExecutorLogger.info("schema is " + IDIJSONUtils.toJsonString(schema));
      schemaResult = executeSchema(schema, schemaContext);
    } catch (Exception e) {
      SchemaExecutorLogger.error(e);
      SchemaExeResultHelper.updateStatus(schemaResultId, "failed");
      schemaResult = new SchemaResult();
      schemaResult.setStatus("exception");
    }

    return schemaResult;
  }

  public SchemaResult executeSchema(Schema schema, SchemaParallelContext schemaContext) {
    long tS1 = System.currentTimeMillis();
    List<Area> areaList = schema.getArea();
    RequestContext rc = RequestContext.get();
    // 预取模板分析字段
    Map<Long, Set<String>> lcTemplateFieldMap = schema.achieveLcTemplateField(schemaContext.getEntityType());
    // 注入模板分析字段
    schemaContext.setLcTemplateFieldMap(lcTemplateFieldMap);


    // Tasks on other threads append to this list concurrently, so they are only given the
    // synchronized wrapper. The item result type is looked up once and shared by every task.
    List<DynamicObject> itemResultList = new ArrayList<>(10);
    List<DynamicObject> synItemResultList = Collections.synchronizedList(itemResultList);
    DynamicObjectType type = EntityMetadataCache.getDataEntityType("idi_itemexeresult");

    int enabledCount = 0;
    for (Area area : areaList) {
      List<Decision> decisionList = area.getDecision();
      if (decisionList == null)
        continue;
      for (Decision decision : decisionList) {
        if(decision.isEnabled()) {
          // Looks up the executor first so an unknown match type fails before any task is counted.
          findDecisionExecutor(decision.getMatchType());
          enabledCount++;
        }
      }
    }
    // The full count is added before any task is submitted. Otherwise a fast task could bring the
    // counter to zero and trigger the final save while later decisions are still being queued.
    taskCount.addAndGet(enabledCount);

    List<AreaResult> areaResultList = new ArrayList<>(areaList.size());
    for (Area area : areaList) {
      AreaResult areaResult = new AreaResult();
      areaResult.setArea(area);
      areaResultList.add(areaResult);
      List<Decision> decisionList = area.getDecision();
      if (decisionList == null)
        continue;
      boolean hasExeDecision = false;
      for (Decision decision : decisionList) {
        if (!decision.isEnabled()) {
          SchemaExecutorLogger.info(String.format(ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0", "data-idi-core"), decision.getName()));
          continue;
        }
        String matchType = decision.getMatchType();
        // Every executor was already looked up before counting, so this lookup does not fail
        // after earlier tasks were submitted.
        DecisionExecutor decisionExecutor = findDecisionExecutor(matchType);
        DecisionExecutorTask task = new DecisionExecutorTask(schemaContext, area.getPk(), area.getTitle(), decision,
            decisionExecutor, synItemResultList, type);
        IDITaskManager.executeDecision(task, rc);
        hasExeDecision = true;
      }
      // Adds one "loading" entry per area that submitted work, not one per decision. An area whose
      // decisions are all disabled gets none.
      if (hasExeDecision) {
        //添加初始化的检查结果
        DecisionResult result = new DecisionResult();
        result.setStatus("loading");
        //检查结果加载中……
        String loadMessage = ResManager.loadKDString("检查结果加载中……", "SchemaParallelExecutor_0", "data-idi-core");
        result.setShowText(loadMessage);
        areaResult.addDecisionResult(result);
      }
    }

    SchemaExecutorLogger.info("executeSchema %s cost: %dms", schema.getName(), System.currentTimeMillis() - tS1);
    SchemaResult schemaResult = new SchemaResult();
    schemaResult.setAreaResults(areaResultList);
    // -2 marks results that are still being computed, unlike the -1 "nothing scored" of the
    // sequential executor.
    schemaResult.setScore(-2);
    return schemaResult;
  }

  /**
   * Runs one decision on a worker thread and records the outcome on the item result object it
   * creates.
   */
  private class DecisionExecutorTask implements Runnable {
    private SchemaParallelContext schemaContext;
    private String areaId;
    private String areaName;
    private Decision decision;
    private DecisionExecutor decisionExecutor;
    private List<DynamicObject> synItemResultList;
    private DynamicObjectType itemResultType;

    public DecisionExecutorTask(SchemaParallelContext schemaContext, String areaId, String areaName, Decision decision,
        DecisionExecutor decisionExecutor, List<DynamicObject> synItemResultList, DynamicObjectType itemResultType) {
      this.schemaContext = schemaContext;
      this.areaId = areaId;
      this.areaName = areaName;
      this.decision = decision;
      this.decisionExecutor = decisionExecutor;
      this.synItemResultList = synItemResultList;
      this.itemResultType = itemResultType;
    }

    @Override
    public void run() {
      // Registers the shared context for this thread before any logging, because
      // SchemaExecutorLogger finds the trace id through SchemaContext.get().
      SchemaContext.create(schemaContext);
      DynamicObject itemResult = SchemaExeResultHelper.createItemResultObj(
          itemResultType, schemaContext.getSchemaResultId(), areaId, areaName, decision);
      // Added before execution, so the item is saved in the final batch even when the decision
      // throws.
      synItemResultList.add(itemResult);
      try {
        long t1 = System.currentTimeMillis();
        SchemaExecutorLogger.info("[DATA-IDI] SchemaParallelExecutor run start!");
        SchemaExecutorLogger.info(String.format("[DATA-IDI] SchemaParallelExecutor mainThread traceId：%s!",schemaContext.getTraceId()));
        DecisionResult result = decisionExecutor.execute(schemaContext, decision);
        SchemaExecutorLogger.info("[DATA-IDI] SchemaParallelExecutor run end!");
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("执行%s耗时%dms", "SchemaExecutor_1", "data-idi-core"), decisionExecutor.toString(),
                System.currentTimeMillis() - t1));
        // Stays zero when the decision returns no result or no deduct percent. Otherwise, for
        // example, mark 20 with 25 percent stores 15.
        BigDecimal score = BigDecimal.ZERO;
        if (result != null) {
          if (result.getDeductPercent() != null) {
            score = calculate(decision.getMark(), result.getDeductPercent());
          }
          // The decision reference is removed from the result before the result is written to the
          // item.
          result.setDecision(null);
        }
        SchemaExeResultHelper.updateItemResultObjStatus(itemResult, "succeed", result, score);
      } catch (Exception ex) {
        SchemaExecutorLogger.info("[DATA-IDI] SchemaParallelExecutor run error!");
        SchemaExecutorLogger.error(ex);
        DecisionResult result = new DecisionResult();
        result.setStatus("none");
        String matchTypeMessage = decision.getName()+":"+(ex instanceof KDBizException ? ex.getMessage()
                : ResManager.loadKDString("数据加载异常，请联系管理员", "SchemaExecutor_2", "data-idi-core"));
        result.setShowText(matchTypeMessage);
        result.setDeductPercent(new BigDecimal(100));
        // On failure the item stores the full mark as its score, while the result carries a 100
        // percent deduction.
        SchemaExeResultHelper.updateItemResultObjStatus(itemResult, "failed", result, new BigDecimal(decision.getMark()));
      } finally {
        // Only the task that drops the counter to zero saves every collected item in one batch,
        // updates the schema status, and clears the script engine and the "lc" cache entry. Every
        // other task stops here.
        int count = taskCount.decrementAndGet();
        if (count == 0) {
          ScriptEngine.getEngine().clear();
          SaveServiceHelper.save(synItemResultList.toArray(new DynamicObject[0]));
          SchemaExeResultHelper.updateSchemaStatusItemExitFailed(schemaContext.getSchemaResultId());
          CacheManager.del("lc",schemaContext.getTraceId());
        }
      }
    }
  }
}
