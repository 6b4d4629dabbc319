/*
 * Performs an extension check by calling a remote microservice for the current bill.
 * executeDecision takes the entity number and the bill from the context. invokeService builds the
 * service factory location from the entity's metadata and the check configuration, then dispatches
 * the call. The returned data is serialized to JSON so the parent class can grade it, and any
 * thrown exception or unsuccessful or empty result ends in a business exception.
 */
package kd.data.idi.decision.executor;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.decision.constant.MicroServiceType;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 微服务方式扩展决策判定执行器<br>
 *
 */
public class MServiceDecisionExecutor extends AbstractExtDecisionExecutor {

    public MServiceDecisionExecutor(ExtDecisionInfo extDecisionInfo) {
        super(extDecisionInfo);
    }

    /**
     * 执行Mservice方式的扩展决策检查<br/>
     *
     * @return 调用微服务的返回结果
     */
    @Override
    protected String executeDecision(SchemaContext context, Decision decision, ExtDecisionInfo decisionTypeExtInfo) {
        String srcEntityNum = context.getEntityType();
        DynamicObject srcBillObj = context.getSelfBill();
        ServiceResult<Object> serviceResult = this.invokeService(srcEntityNum, srcBillObj, decision, decisionTypeExtInfo);
        // Only a successful result with non-null data is accepted. A null result, which
        // invokeService returns when the call throws, goes to the error branch.
        if(null != serviceResult && serviceResult.getSuccess() && null != serviceResult.getData()) {
            return IDIJSONUtils.toJsonString(serviceResult.getData());
        } else {
            SchemaExecutorLogger.error("mservice decision result is null or empty");
            String errorMessage = ResManager.loadKDString("自定义微服务检查项调用异常", "MServiceDecisionExecutor_0", "data-idi-core", new Object[0]);
            throw new KDBizException(errorMessage);
        }
    }

    private ServiceResult<Object> invokeService(String srcEntityNum, DynamicObject srcBillObj, Decision decision, ExtDecisionInfo extDecisionInfo){
        // The entity's metadata record is read from cache by entity number and supplies the
        // default cloud and app numbers in lower case.
        DynamicObject srcEntityObject = BusinessDataServiceHelper.loadSingleFromCache(srcEntityNum, "bos_entityobject");
        String cloudId = srcEntityObject.getString("bizappid.bizcloud.number").toLowerCase();
        String appId = srcEntityObject.getString("bizappid.number").toLowerCase();
        // An unset service type defaults to BIZ.
        MicroServiceType serviceType = extDecisionInfo.getServiceType() == null ? MicroServiceType.BIZ :
                extDecisionInfo.getServiceType();
        // A configured cloud id replaces the entity's cloud, but it is only trimmed, not
        // lower-cased.
        if(StringUtils.isNotEmpty(extDecisionInfo.getCloudId())) {
            cloudId = extDecisionInfo.getCloudId().trim();
        }
        String configAppId =  extDecisionInfo.getAppId();
        // The prefix uses the configured app id when one is set and the entity's app otherwise;
        // for example, cloud fi and app ap give kd.fi.ap.servicehelper. The dispatch below still
        // passes the entity's app id.
        String factoryQualifiedPrefix = String.format("kd.%s.%s.servicehelper",
                cloudId, StringUtils.isNotEmpty(configAppId) ? configAppId : appId);

        Map<String, String> paramMap = buildServiceParams(extDecisionInfo);
        long start = System.currentTimeMillis();
        SchemaExecutorLogger.info("invoke mservice decision start. appId: %s, serviceFactory: %s.ServiceFactory, service: %s, method: %s",
                appId, factoryQualifiedPrefix, extDecisionInfo.getServiceName(), extDecisionInfo.getMethodName());

        ServiceResult<Object> serviceResult = null;
        try {
            if(MicroServiceType.BIZ == serviceType) {
                // The service method receives the entity number, the bill primary key and the
                // decision name, plus the parameter map only when it has entries. The target
                // method's signature must match whichever argument count applies.
                if(paramMap.isEmpty()) {
                    serviceResult =(ServiceResult<Object>) DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId, extDecisionInfo.getServiceName(),
                            extDecisionInfo.getMethodName(), new Object[]{srcEntityNum, srcBillObj.getPkValue(), decision.getName()});
                }else {
                    serviceResult =(ServiceResult<Object>) DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId, extDecisionInfo.getServiceName(),
                            extDecisionInfo.getMethodName(), new Object[]{srcEntityNum, srcBillObj.getPkValue(), decision.getName(), paramMap});
                }
                SchemaExecutorLogger.info("invoke mservice decision result: %s", IDIJSONUtils.toJsonString(serviceResult));
            }
        }
        catch (Exception e) {
            // Exceptions are logged and swallowed, which leaves serviceResult null for
            // executeDecision to reject.
            SchemaExecutorLogger.error("invoke mservice decision error", e);
        }
        finally {
            // The elapsed time is logged whether the call succeeded or failed.
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info("invoke mservice decision end, cost time %dms", (end - start));
        }
        return serviceResult;
    }
}
