/*
 * Performs an extension check by loading a configured plugin class and calling it with the current
 * bill. executeDecision reads the entity number and the bill from the context and passes them to
 * invokePlugin. The parent class then parses and grades the JSON string that the plugin returns.
 */
package kd.data.idi.decision.executor;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.sdk.IExtDecisionPlugin;
import kd.data.idi.data.Decision;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 插件类方式扩展决策判定执行器<br>
 *
 */
public class PluginDecisionExecutor extends AbstractExtDecisionExecutor {

    public PluginDecisionExecutor(ExtDecisionInfo extDecisionInfo) {
        super(extDecisionInfo);
    }

    /**
     * 执行Plugin方式的扩展决策检查<br/>
     *
     * @param context  执行上下文信息
     * @param decision 被检查决策项
     * @param extDecisionInfo  被检查的决策项对应的决策类信息
     * @return 插件的返回结果
     */
    @Override
    protected String executeDecision(SchemaContext context, Decision decision, ExtDecisionInfo extDecisionInfo) {
        String srcEntityNum = context.getEntityType();
        DynamicObject srcBillObj = context.getSelfBill();
        String decisionResultJsonStr = this.invokePlugin(srcEntityNum, srcBillObj, decision, extDecisionInfo);
        return decisionResultJsonStr;
    }

    private String invokePlugin(String srcEntityNum, DynamicObject srcBillObj, Decision decision, ExtDecisionInfo extDecisionInfo) {
        //通过反射获取插件
        IExtDecisionPlugin extDecisionPlugin = null;
        try {
            // A new instance is created on every call through the public no-argument constructor.
            // A missing class, a failing constructor or a class that does not implement
            // IExtDecisionPlugin becomes a business exception.
            Class<?> cls = Class.forName(extDecisionInfo.getPluginClass());
            extDecisionPlugin = (IExtDecisionPlugin) cls.getConstructor().newInstance();
        } catch (Exception e) {
            SchemaExecutorLogger.error("init plugin decision error", e);
            String errorMessage = ResManager.loadKDString("自定义插件检查项调用异常", "PluginDecisionExecutor_0", "data-idi-core", new Object[0]);
            throw new KDBizException(errorMessage);
        }
        String decisionResult = null;
        long start = System.currentTimeMillis();
        try {
            SchemaExecutorLogger.info("invoke plugin decision start. pluginClass:%s", extDecisionInfo.getPluginClass());
            Map<String, String> paramMap = this.buildServiceParams(extDecisionInfo);
            // Unlike the microservice path, the parameter map is always passed, even when it is
            // empty.
            decisionResult = extDecisionPlugin.execute(srcEntityNum, srcBillObj.getPkValue(), decision.getName(), paramMap);
            SchemaExecutorLogger.info("invoke plugin decision result: %s", decisionResult);
        }
        catch (Exception e) {
            // Errors thrown by the plugin are logged and swallowed, so null is returned to execute
            // instead.
            SchemaExecutorLogger.error("invoke plugin decision error.", e);
        }
        finally {
            // The elapsed time is logged on both success and failure.
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info("invoke plugin decision end, cost time %dms.", (end - start));
        }
        return decisionResult;
    }
}
