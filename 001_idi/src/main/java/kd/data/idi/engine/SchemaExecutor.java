/*
 * Runs a schema's decisions against one bill in the calling thread and turns them into per-area
 * results and a total score. A caller either uses execute, or builds a SchemaContext with one of
 * the buildContext overloads and passes it to executeSchema. Both overloads share
 * buildContextCore, which sets the debug flag, user format, trace id and source entity type.
 * executeSchema walks every area and enabled decision, picks an executor for each match type with
 * findDecisionExecutor, and adds the marks that calculate says each decision keeps into the score.
 * The subclass reuses buildContextCore, findDecisionExecutor and calculate.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.format.FormatObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.constant.DecisionExtType;
import kd.data.idi.decision.executor.MServiceDecisionExecutor;
import kd.data.idi.decision.executor.PluginDecisionExecutor;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.service.DecisionTypeExtInfoService;
import kd.data.idi.util.IDIJSONUtils;

public class SchemaExecutor {

	/**
	 * 决策项服务类
	 */
	private DecisionTypeExtInfoService decisionTypeExtInfoService = new DecisionTypeExtInfoService();
	
	/**
	 * Creates a new executor instance on every call, comparing the type against the built-in
	 * MatchType values without regard to case. A type that MatchType knows but no branch handles
	 * throws KDBizException, and so does an unknown type with no extension record. An extension
	 * record whose ext type is neither MSERVICE nor PLUGIN makes it return null.
	 */
	protected DecisionExecutor findDecisionExecutor(String type) {
		DecisionExecutor executor = null;
		if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(type)) {
			executor = new LinkUpBillDecisionExecutor();
		} else if (MatchType.NEWS.getType().equalsIgnoreCase(type)) {
			executor = new NewsExecutor();
		} else if(MatchType.ALARM.getType().equalsIgnoreCase(type)) {
			executor = new AlarmExecutor();
		} else if(MatchType.GENERALLEDGER.getType().equalsIgnoreCase(type)) {
			executor = new GeneralLedgerExecutor();
		} else if(MatchType.FUTURE.getType().equalsIgnoreCase(type)) {
			executor = new FutureExecutor();
		} else if(MatchType.KEYWORD.getType().equalsIgnoreCase(type)) {
			executor = new KeywordDecisionExecutor();
		} else if(MatchType.INVOICE.getType().equalsIgnoreCase(type)) {
			executor = new InvoiceExecutor();
		} else if(MatchType.BUDGET.getType().equalsIgnoreCase(type)) {
			executor = new BudgetExecutor();
		} else if(MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(type)) {
			executor = new CourierExecutor();
		} else if(MatchType.BILLFLOW.getType().equalsIgnoreCase(type)) {
			executor = new BillFlowExecutor();
		} else if(MatchType.STATISTICS.getType().equalsIgnoreCase(type)) {
			executor = new StatisticsExecutor();
		} else if(MatchType.FASINDEX.getType().equalsIgnoreCase(type)) {
		    executor = new FasindexExecutor();
		} else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(type)) {
		    executor = new AttachmentExecutor();
		}
		else {			
			// 如果matchType 在 MatchType中存在，但未匹配到对应的executor，抛出未支持异常
			if (MatchType.containsType(type)) {
				throw new KDBizException("not support rule " + type);
			}
			//如果不在当前执行器范围内，那么尝试去拿对应的扩展项目信息
			ExtDecisionInfo extDecisionInfo = this.decisionTypeExtInfoService.queryByMatchType(type);
			
			//如果找不到该扩展项目的实体信息，那么抛出未支持的异常
			if(extDecisionInfo == null) {
				throw new KDBizException("not support rule " + type);
			} else {
        if(DecisionExtType.MSERVICE == extDecisionInfo.getExtType()) {
        				executor = new MServiceDecisionExecutor(extDecisionInfo);
        			} else if(DecisionExtType.PLUGIN == extDecisionInfo.getExtType()) {
        				executor = new PluginDecisionExecutor(extDecisionInfo);
        			}
			}
		}
		return executor;
	}

	/**
	 * Builds a context that loads the bill by billId and logs the schema as JSON, which only
	 * appears while debug logging is on. It then evaluates the schema through executeSchema.
	 */
	public SchemaResult execute(Schema schema, String entityType, Long billId, DynamicObject bizObj) {
    SchemaContext schemaContext = buildContext(schema, entityType, billId);
    SchemaExecutorLogger.info("schema is " + IDIJSONUtils.toJsonString(schema));
    SchemaResult schemaResult = executeSchema(schema, schemaContext);
    return schemaResult;
  }

  /**
   * Loads the bill with only the property set the schema extracts for entityType, and times the
   * load for the debug log.
   */
  public SchemaContext buildContext(Schema schema, String entityType, Long billId) {
    SchemaContext schemaContext = SchemaContext.create();
    buildContextCore(schemaContext, schema, entityType);
    schemaContext.setBillId(billId);
    // 加载表单对象
    long tS1 = System.currentTimeMillis();
    Set<String> propSet = schema.extractProperties(entityType);
    DynamicObject bizObj = ExecutorHelper.loadObject(billId, entityType, propSet);
    SchemaExecutorLogger.info("loadbillobject %s cost: %dms", billId, System.currentTimeMillis() - tS1);
    schemaContext.setSelfBill(bizObj);
    return schemaContext;
  }

  /**
   * 构建校验规则上下文
   *
   * @return 校验规则上下文
   */
  public SchemaContext buildContext(Schema schema, String entityType, DynamicObject sourceBill) {
    // Uses the bill object handed in instead of loading one, so no billId is set, and marks the
    // context as bill control.
    SchemaContext schemaContext = SchemaContext.create();
    buildContextCore(schemaContext, schema, entityType);
    schemaContext.setSelfBill(sourceBill);
    schemaContext.setBillControl(true);
    return schemaContext;
  }

  /**
   * The debug parameter is read on each call and copied into SchemaExecutorLogger's static flag,
   * so it switches info logging for every thread, not just this run. The user format comes from
   * parsing the request's user id as a long, so a non-numeric id makes Long.parseLong throw.
   */
  protected void buildContextCore(SchemaContext schemaContext, Schema schema, String entityType) {
    schemaContext.setSchema(schema);
    schemaContext.setEntityType(entityType);
    boolean debug = ParamFactory.getBoolean("debug", false);
    schemaContext.setDebug(debug);
    SchemaExecutorLogger.isDebug = debug;

    FormatObject formatObject = InteServiceHelper
        .getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
    schemaContext.setUserFormatObject(formatObject);
    RequestContext rc = RequestContext.get();
    schemaContext.setTraceId(rc.getTraceId());

    // 这里需要防止实体被提升后，entityType会跟提升后的一致外部重新设置srcEntityType的情况。
    if (schemaContext.getSrcEntityType() == null && StringUtils.isNotEmpty(entityType)) {
      schemaContext.setSrcEntityType(EntityMetadataCache.getDataEntityType(entityType));
    }
  }
  /**
   * Runs sequentially, and the finally block clears the script engine and deletes the "lc" cache
   * entry for the request's trace id on every exit. An area with no decision list still gets an
   * empty AreaResult, and disabled decisions are logged and skipped. A failed lookup in
   * findDecisionExecutor escapes the loop, because the lookup sits outside the per-decision try.
   */
  public SchemaResult executeSchema(Schema schema, SchemaContext schemaContext) {
    // 预取模板分析字段
    Map<Long, Set<String>> lcTemplateFieldMap = schema.achieveLcTemplateField(schemaContext.getEntityType());
    // 注入模板分析字段
    schemaContext.setLcTemplateFieldMap(lcTemplateFieldMap);
    try {
      long tS1 = System.currentTimeMillis();
      List<Area> areaList = schema.getArea();
      // Stays null until some decision returns a deduct percent. A null total becomes -1 below,
      // which tells "nothing scored" apart from a score of zero.
      BigDecimal score = null;

      List<AreaResult> areaResultList = new ArrayList<>(areaList.size());
      for (Area area : areaList) {
        AreaResult areaResult = new AreaResult();
        areaResult.setArea(area);
        areaResultList.add(areaResult);
        List<Decision> decisionList = area.getDecision();
        if (decisionList == null)
          continue;
        for (Decision decision : decisionList) {
          if (!decision.isEnabled()) {
            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0", "data-idi-core"), decision.getName()));
            continue;
          }
          String matchType = decision.getMatchType();
          DecisionExecutor decisionExecutor = findDecisionExecutor(matchType);
          try {
            long t1 = System.currentTimeMillis();
            DecisionResult result = decisionExecutor.execute(schemaContext, decision);
             SchemaExecutorLogger.info(String.format(ResManager.loadKDString("执行%s耗时%dms", "SchemaExecutor_1", "data-idi-core"), decisionExecutor.toString(),
                    System.currentTimeMillis() - t1));
            areaResult.addDecisionResult(result);
            // Example: a decision with mark 30 and 0 percent adds 30, and one with mark 20 and 50
            // percent adds 10, so the total is 40.
            if (result != null && result.getDeductPercent() != null) { // 不为null，则积分减免
              if (score == null) { // 首次累加时从零开始
                score = BigDecimal.ZERO;
              }
              BigDecimal deductScore = calculate(decision.getMark(), result.getDeductPercent());
              score = score.add(deductScore);
            }
          } catch (Exception ex) {
            SchemaExecutorLogger.error(ex);
            DecisionResult result =new DecisionResult();
            result.setStatus("none");
            result.setDecision(decision);
            String matchTypeMessage = decision.getName()+":"+(ex instanceof KDBizException ? ex.getMessage()
                : ResManager.loadKDString("数据加载异常，请联系管理员", "SchemaExecutor_2", "data-idi-core"));
            result.setShowText(matchTypeMessage);
            result.setDeductPercent(new BigDecimal(100));
            areaResult.addDecisionResult(result);
          }
        }
      }
      SchemaExecutorLogger.info("executeSchema %s cost: %dms", schema.getName(), System.currentTimeMillis() - tS1);
      SchemaResult schemaResult = new SchemaResult();
      schemaResult.setAreaResults(areaResultList);
      if (score != null) {
        // Rounds half up to a whole number, so a total of 40.5 becomes 41.
        score = score.setScale(0, RoundingMode.HALF_UP);
        schemaResult.setScore(score.intValue());
      } else {
        schemaResult.setScore(-1);
      }

      return schemaResult;
    } finally {
      ScriptEngine.getEngine().clear();
      String requestNo = RequestContext.get().getTraceId();
      CacheManager.del("lc", requestNo);
    }
  }

  /**
   * Returns the part of the mark the decision keeps: the mark minus mark times percent over 100,
   * computed with the DECIMAL4 math context. Mark 20 with 25 percent gives 20 - 5 = 15, and 100
   * percent gives 0. Any percent above 100 returns 0 instead of a negative value.
   */
  protected BigDecimal calculate(int decisionScore, BigDecimal deductPercent) {
    BigDecimal decisionScoreBig = new BigDecimal(decisionScore, DecisionResult.DECIMAL4);
    if (deductPercent.compareTo(DecisionResult.HUNDRED) > 0) {
      return BigDecimal.ZERO;
    }
    return decisionScoreBig.subtract(decisionScoreBig.multiply(deductPercent, DecisionResult.DECIMAL4).divide(DecisionResult.HUNDRED, DecisionResult.DECIMAL4));
  }
}
