/*
 * Runs a configured extension check and turns its JSON answer into a decision result. execute
 * first checks the configuration, then gets a JSON string from the subclass through
 * executeDecision. It parses that string into an ApiDecisionResult and grades the whole decision
 * from its items. Subclasses share buildServiceParams, which turns the configured parameter rows
 * into a name-to-value map that is passed to the check.
 */
package kd.data.idi.decision.executor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.openapi.ApiDecisionResult;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.DecisionExecutor;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 抽象扩展决策判定执行器<br>
 *
 */
public abstract class AbstractExtDecisionExecutor implements DecisionExecutor {

    /**
     * Holds the check configuration, which subclasses share. The constructor accepts null, but
     * execute rejects it before any call is made.
     */
    protected ExtDecisionInfo extDecisionInfo;
    
    public AbstractExtDecisionExecutor(ExtDecisionInfo extDecisionInfo) {
        this.extDecisionInfo = extDecisionInfo;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @return 决策结果
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        // Validation runs first, so a missing or disabled check never reaches the service or
        // plugin.
        this.verifyExtDecisionConfig(extDecisionInfo);
        String executeDecisionResult = this.executeDecision(context, decision, extDecisionInfo);
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        ApiDecisionResult apiDecisionResult = (ApiDecisionResult)IDIJSONUtils.cast(executeDecisionResult, ApiDecisionResult.class);
        // A missing result or an empty item list is treated as a failed call, not as a pass.
        if(null != apiDecisionResult && !CollectionUtils.isEmpty(apiDecisionResult.getResults())) {
            
            boolean failed = false;
            // Grading is all-or-nothing: any item whose status is not exactly "green", a null
            // status included, fails the decision. For example, statuses green and red give a 100
            // percent deduction, and all green gives zero.
            for(ApiDecisionResultItem resultItem : apiDecisionResult.getResults()) {
                if(!"green".equals(resultItem.getStatus())) {
                    failed = true;
                }
            }
            result.setApiDecisionResultItems(apiDecisionResult.getResults());

            if(failed) {
                result.setDeductPercent(new BigDecimal(100));
            } else {
                result.setDeductPercent(BigDecimal.ZERO);
            }
            
        } else {
            // 结果异常
            SchemaExecutorLogger.error("ext decision result is null or empty");
            String errorMessage = ResManager.loadKDString("自定义检查项调用异常", "AbstractExtDecisionExecutor_2", "data-idi-core", new Object[0]);
            throw new KDBizException(errorMessage);
        }
        
        return result;
    }

    /**
     * 执行扩展决策
     */
    protected abstract String executeDecision(SchemaContext context, Decision decision, ExtDecisionInfo extDecisionInfo);

    /**
     * 检查扩展决策项配置是否可用
     */
    protected void verifyExtDecisionConfig(ExtDecisionInfo extDecisionInfo) {
        if (extDecisionInfo == null) {
            throw new KDBizException(ResManager.loadKDString("自定义检查项不存在", "AbstractExtDecisionExecutor_0", "data-idi-core", new Object[0]));
        }
        // A disabled check throws instead of silently passing.
        if (!extDecisionInfo.isEnable()) {
            throw new KDBizException(ResManager.loadKDString("自定义检查项已禁用", "AbstractExtDecisionExecutor_1", "data-idi-core", new Object[0]));
        }
    }

    /**
     * 构建微服务及插件参数
     */
    protected Map<String, String> buildServiceParams(ExtDecisionInfo extDecisionInfo) {
        Map<String, String> paramMap = new HashMap<>(8);
        List<Map<String, String>> paramList = extDecisionInfo.getMethodParamsTag();
        // Rows with an empty or null param_name are skipped. A repeated name keeps its last value,
        // and a value may itself be null.
        if (CollectionUtils.isNotEmpty(paramList)) {
            for (Map<String, String> param : paramList) {
                String paramName = param.get("param_name");
                if (StringUtils.isNotEmpty(paramName)) {
                    paramMap.put(paramName, param.get("param_value"));
                }
            }
        }
        return paramMap;
    }
}
