/*
 * Declares the contract for matching and executing schemas against a bill DynamicObject; overloads
 * add a user, an id list, a native flag for mobile, or courier parameters. Every method but
 * querySchemaBasicInfo returns a String; that one takes a Long id and wraps its result in a
 * ServiceResult.
 */
package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ServiceResult;
import kd.data.idi.engine.courier.service.CourierParam;

public interface IDISchemaService {
    /**
     * 根据指定单据查询匹配模型
     */
    String findMatchSchema(DynamicObject bill);

    /**
     * 根据模型执行单据规则
     */
    String executeSchema(DynamicObject bill);

    String  executeSchema(DynamicObject bill, String user);

    String  executeSchemaByList(DynamicObject bill,List<String> idList);

    String  executeSchemaByList(DynamicObject bill);

    String  executeSchemaNativeByList(DynamicObject bill, List<String> idList);

    String executeSchemaMobile(DynamicObject bill, List<String> idList,boolean isNative);
    String  getSchemaSummary(DynamicObject bill,List<String> idList );

    /**
     * Courier parameters arrive as a map from String keys to CourierParam values, beside the bill
     * and user.
     */
    String executeSchemaCourier(DynamicObject bill, String user, Map<String, CourierParam> params);
    /**
     * 绑定成功后查询
     */
    public String executeSchemaByListExt(DynamicObject bill,List<String> idList);

    String billControl(DynamicObject param);

    String originalExecuteSchema(DynamicObject bill);

    String originalExecuteSchema(DynamicObject bill, String user);

    /**
     * 获取规则调用服务
     * @param id rule 主键
     */
    public ServiceResult<Object> querySchemaBasicInfo(Long id);
}
