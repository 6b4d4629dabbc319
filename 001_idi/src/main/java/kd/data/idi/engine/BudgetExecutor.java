/*
 * Checks whether the amount a bill requests is more than the budget still available. The amount is
 * read from the field that the decision's budget configuration names on the context's own bill. A
 * null or non-BigDecimal amount throws a business exception before any service call is made. The
 * balance comes from the "epm"/"eb" BgControlService queryBalance call, and its JSON string reply
 * is turned into a Map. The comparison then picks the detected or not-detected text and icon.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.data.idi.data.BudgetConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 预算检查
 */
public class BudgetExecutor implements DecisionExecutor {
    @Override
    public DecisionResult execute(SchemaContext ctx, Decision decision) {
        BudgetConfig budgetConfig = decision.getBudgetConfig();
        // Without a budget configuration there is nothing to compare, so the decision yields no
        // result.
        if(budgetConfig == null){
            return null;
        }

        DynamicObject bill = ExecutorHelper.getSelfBill(ctx);
        // 查询当前的申请多少
        Object amount = ExecutorHelper.getValueAndNameByName(bill, budgetConfig.getAmountField(), false).getValue();
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("预算检查开始，业务单据数据%1$s, 单据id%2$s，金额字段%3$s，数据%4$s",
                "BudgetExecutor_4", "data-idi-core", new Object[0]), ctx.getEntityType(),bill.getPkValue(), budgetConfig.getAmountField(), amount == null ? "null" : amount.toString()));
        // These two checks run outside the try block, so their specific messages reach the caller
        // instead of the generic load-error message.
        if(amount == null){
            String msg = ResManager.loadKDString("值为空，无法比较","BudgetExecutor_5", "data-idi-core", new Object[0]);
            SchemaExecutorLogger.info(budgetConfig.getAmountField()+msg);
            throw new KDBizException(ResManager.loadKDString("对比字段值为空，无法比较",
                    "BudgetExecutor_1", "data-idi-core", new Object[0]));
        }
        if(!(amount instanceof BigDecimal)){
            String msg = ResManager.loadKDString("值为非Bigdecimal类型，无法比较","BudgetExecutor_6", "data-idi-core", new Object[0]);
            SchemaExecutorLogger.info(budgetConfig.getAmountField()+msg);
            throw new KDBizException(ResManager.loadKDString("对比字段值不是金额类型，无法比较",
                    "BudgetExecutor_2", "data-idi-core", new Object[0]));
        }
        BigDecimal reqAmount = (BigDecimal)amount;
        try {
            // 调用预算服务，获取可用余额
            // 返回结果中的balance为可用余额
            Object [] params = new Object[1];
            params[0] = bill;
            String retStr = (String) DispatchServiceHelper.invokeBizService("epm", "eb",
                    "BgControlService", "queryBalance", params);
            // The reply has to be a JSON object whose balance entry comes back as a BigDecimal. A
            // missing balance or any other type makes the lines below throw, which ends in the
            // catch block.
            Map ret = IDIJSONUtils.cast(retStr, Map.class);
            BigDecimal balance = (BigDecimal)ret.get("balance");

            DecisionResult decisionResult = new DecisionResult();
            decisionResult.setDecision(decision);
            // Only a strictly larger request counts as over budget: requesting 100 against a
            // balance of 100 takes the not-detected branch.
            if(reqAmount.compareTo(balance) > 0){
                // 超预算了
                decisionResult.setShowText(budgetConfig.getDetectedText());
                decisionResult.setStatus(budgetConfig.getDetectedIcon());
            }else {
                // 没有超预算
                decisionResult.setShowText(budgetConfig.getNotDetectedText());
                decisionResult.setStatus(budgetConfig.getNotDetectedIcon());
            }
            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("预算检查结束，预算查询结果%1$s, 检测结果%2$s",
                        "BudgetExecutor_7", "data-idi-core", new Object[0]),
                    retStr,IDIJSONUtils.toJsonString(decisionResult)));
            return decisionResult;
        }catch (Exception e){
            SchemaExecutorLogger.error(e);
            throw new KDBizException(ResManager.loadKDString("数据加载异常，请刷新洞察面板",
                    "BudgetExecutor_3", "data-idi-core", new Object[0]));
        }
    }
}
