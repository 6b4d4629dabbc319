/*
 * Matches schemas against a bill, executes them synchronously and returns the outcome in one of
 * several output formats. Most entry points go through one of three executeSchemaCore overloads,
 * which match via SchemaSearcher by all schemas, one number or a list of numbers. When a schema
 * matches, they run SchemaExecutor and return an Object[] holding the result in slot 0 and the
 * schema in slot 1. The public methods then choose a converter: PC, SSC, mobile or op, or they
 * serialize the raw result. Mobile output is cached in CacheManager, keyed by entity type name and
 * bill id. getSchemaSummary writes that cache, and executeSchemaMobile reads it unless asked to
 * refresh. executeSchemaCourier and billControl build a SchemaContext themselves so they can
 * adjust it before execution.
 */
package kd.data.idi.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.dataconverter.IDISchemaResultMobileDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultSSCDataConverter;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.util.DynamicObjectCopyMergeUtil;
import kd.data.idi.util.IDIJSONUtils;

public class IDISchemaServiceImpl implements IDISchemaService {

    private static  final Log logger=LogFactory.getLog(IDISchemaServiceImpl.class);

    /**
     * Only the number and name of each matching schema are returned; nothing is executed.
     */
    @Override
    public String findMatchSchema(DynamicObject bizObj) {
        SchemaSearcher schemaSearch = new SchemaSearcher();
        List<Schema> schemaList = schemaSearch.matchAll(bizObj);
        //把SchemaList的number,name转换为JSON格式，方便客户端调用
        List<Map<String, Object>> result = new ArrayList<>(schemaList.size());
        for (Schema schema : schemaList) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("number", schema.getNumber());
            data.put("name", schema.getName());
            result.add(data);
        }

        return IDIJSONUtils.toJsonString(result);
    }

    /**
     * The three PC-format overloads differ only in which core overload they call. With no match,
     * the searcher's slot 0 result is converted with a null schema.
     */
    @Override
    public String executeSchema(DynamicObject bizObj) {
        Object[] result=executeSchemaCore(bizObj);
        Schema schema= (Schema) result[1];
        SchemaResult schemaResult=(SchemaResult)result[0];
        //5、让转换服务对结果进行转换
        IDISchemaResultPCDataConvert converter=new IDISchemaResultPCDataConvert();
        Map<String,Object> htmlMap=converter.convertObject(schemaResult,schema);
        //6、对转换完后的数据生成JSON并返回
        return IDIJSONUtils.toJsonString(htmlMap);

    }

    @Override
    public String executeSchema(DynamicObject bizObj, String schemaNumber) {
        Object[] result=executeSchemaCore(bizObj,schemaNumber);
        Schema schema= (Schema) result[1];
        SchemaResult schemaResult=(SchemaResult)result[0];
        //5、让转换服务对结果进行转换
       IDISchemaResultPCDataConvert converter=new IDISchemaResultPCDataConvert();
        Map<String,Object> htmlMap=converter.convertObject(schemaResult,schema);
        //6、对转换完后的数据生成JSON并返回
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumers) {
        Object[] result=executeSchemaCore(bizObj,schemaNumers);
        Schema schema=(Schema)result[1];
        SchemaResult schemaResult=(SchemaResult)result[0];
        //5、让转换服务对结果进行转换
      IDISchemaResultPCDataConvert converter=new IDISchemaResultPCDataConvert();
        Map<String,Object> htmlMap=converter.convertObject(schemaResult,schema);
        //6、对转换完后的数据生成JSON并返回
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * Returns the engine's SchemaResult as JSON, with the schema attached to it, instead of
     * converted display data.
     */
    @Override
    public String originalExecuteSchema(DynamicObject bizObj) {
        Object[] result=executeSchemaCore(bizObj);
        Schema schema= (Schema) result[1];
        SchemaResult schemaResult=(SchemaResult)result[0];
        schemaResult.setSchema(schema);
        return  IDIJSONUtils.toJsonString(schemaResult);
    }

    @Override
    public String originalExecuteSchema(DynamicObject bizObj, String schemaNumber) {

        Object[] result=executeSchemaCore(bizObj,schemaNumber);
        Schema schema= (Schema) result[1];
        SchemaResult schemaResult=(SchemaResult)result[0];
        schemaResult.setSchema(schema);
        return IDIJSONUtils.toJsonString(schemaResult);
    }

    /**
     规则
     执行逻辑核心方法
     */
    private Object[] executeSchemaCore(DynamicObject bizObj){
        //1、规则匹配
        SchemaSearcher schemaSearch = new SchemaSearcher();
        // The searcher fills slot 1 with the matched Schema or null, and slot 0 with its own
        // result. Execution replaces only slot 0, so an unmatched bill gets back the searcher's
        // array unchanged. The executor receives the bill object together with its entity name and
        // its primary key cast to Long.
        Object[] result=schemaSearch.match(bizObj);
        Schema schema=(Schema)result[1];
        if(schema!=null){
            String billType=bizObj.getDataEntityType().getName();
            //2、规则执行
            result[0]=new SchemaExecutor().execute(schema,billType,(Long)bizObj.getPkValue(),bizObj);
        }
        return result;
    }

    /**
     * Same steps as the single-argument overload, but matching is limited to the given schema
     * number.
     */
    private Object[] executeSchemaCore(DynamicObject bizObj,String schemaNumber){
        //1、规则匹配
        Object[] result=new SchemaSearcher().match(bizObj,schemaNumber);
        Schema schema=(Schema)result[1];
        if(schema!=null){
            String billType=bizObj.getDataEntityType().getName();
            //2、规则执行
            result[0]=new SchemaExecutor().execute(schema,billType,(Long)bizObj.getPkValue(),bizObj);
        }
        return result;
    }

    /**
     * Same steps again with a list of schema numbers. executeSchemaByList(bizObj) reaches this
     * overload with an empty list.
     */
    private Object[] executeSchemaCore(DynamicObject bizObj,List<String> schemaNumers){
        //1、规则匹配
        Object[] result=new SchemaSearcher().match(bizObj,schemaNumers);
        Schema schema=(Schema)result[1];
        if(schema!=null){
            String billType=bizObj.getDataEntityType().getName();
            //2、规则执行
            result[0]=new SchemaExecutor().execute(schema,billType,(Long)bizObj.getPkValue(),bizObj);
        }
        return result;
    }

    /**
     * 按规则编码列表执行，结果以SSC格式返回
     */
    @Override
    public String executeSchemaNativeByList(DynamicObject bizObj,List<String> schemaNumers) {
        // Same matching and execution as the PC list variant; only the converter differs.
        Object[] result=executeSchemaCore(bizObj,schemaNumers);
        Schema schema=(Schema)result[1];
        SchemaResult schemaResult=(SchemaResult)result[0];
        // 让转换服务对结果进行转换
        IDISchemaResultSSCDataConverter schemaResultSSCDataConverter=new IDISchemaResultSSCDataConverter();
        Map<String,Object> map =  schemaResultSSCDataConverter.convertObject(schemaResult,schema);
        return IDIJSONUtils.toJsonString(map);
    }

    /**
     * 移动端执行接口，非刷新时优先读取缓存
     */
    @Override
    public String executeSchemaMobile(DynamicObject bizObj,List<String> schemaNumbers,boolean isRefresh) {
        // The cache key is the entity type name plus the primary key as a string. The cache
        // therefore holds one entry per bill, whichever schema numbers were requested.
        String billId = String.valueOf(bizObj.getPkValue());
        String billEntityType = bizObj.getDataEntityType().getName();//单据实体类型
        String resultStr = null;
        // A refresh always executes and overwrites the cache entry. Otherwise an empty or missing
        // entry falls through to execution and is stored, so later non-refresh calls return that
        // string without running anything.
        if (isRefresh){
            Map<String,Object> resultMap = executeSchemaMobileCore(bizObj,schemaNumbers);
            resultStr = IDIJSONUtils.toJsonString(resultMap);
            //执行成功后才写入缓存
            CacheManager.put(billEntityType,billId,resultStr);
        }else {
            resultStr = CacheManager.get(billEntityType,billId);
            if (StringUtils.isEmpty(resultStr)){
                Map<String,Object> resultMap = executeSchemaMobileCore(bizObj,schemaNumbers);
                resultStr = IDIJSONUtils.toJsonString(resultMap);
                CacheManager.put(billEntityType,billId,resultStr);
            }
        }

        return Objects.requireNonNull(resultStr,"reslut is null");
    }

    /**
     * Produces the mobile-format map; getSchemaSummary builds the same map inline and reads
     * headerList from it.
     */
    private Map<String,Object> executeSchemaMobileCore(DynamicObject bizObj,List<String> schemaNumbers){
        Object[] result=executeSchemaCore(bizObj,schemaNumbers);
        SchemaResult schemaResult =(SchemaResult)result[0];
        Schema schema=(Schema)result[1];
        IDISchemaResultMobileDataConvert mobileDataConvert = new IDISchemaResultMobileDataConvert();
        return mobileDataConvert.convertObject(schemaResult,schema);
    }

    /**
     * 生成判断摘要内容，并把移动端结果存入缓存
     */
    @Override
    public String getSchemaSummary(DynamicObject bizObj, List<String> schemaNumbers) {
        // The mobile JSON is stored under the same key that executeSchemaMobile reads, so a
        // following non-refresh mobile call reuses this run.
        Object[] result = executeSchemaCore(bizObj,schemaNumbers);
        SchemaResult schemaResult =(SchemaResult)result[0];
        Schema schema = (Schema)result[1];
        IDISchemaResultMobileDataConvert mobileDataConvert = new IDISchemaResultMobileDataConvert();
        Map<String,Object> resultMap = mobileDataConvert.convertObject(schemaResult,schema);
        String resultStr = IDIJSONUtils.toJsonString(resultMap);
        String billId = String.valueOf(bizObj.getPkValue());
        String billEntityType = bizObj.getDataEntityType().getName();						//单据实体类型
        CacheManager.put(billEntityType,billId,resultStr);//设置缓存
        // The summary text is the content of the last item in the first header row's main
        // description, and that item is cast to TextItemModel. For a first row whose main
        // description is [A, B], the content comes from B. With no header rows, the content stays
        // empty.
        List<CardRowModel> headerList = (List<CardRowModel>)resultMap.get("headerList");
        //构造汇总模型
        Map<String,String> summaryMap = new HashMap<>();
        summaryMap.put("status",schemaResult.getStatus());
        String summaryText = "";
        if (!headerList.isEmpty()){
            CardRowModel comment = headerList.get(0);
            List<ItemModel> itemModelList = comment.getMainDesc();
            TextItemModel textItemModel = (TextItemModel)itemModelList.get(itemModelList.size() - 1);
            summaryText = textItemModel.getContent();
        }
        summaryMap.put("content",summaryText);
        return IDIJSONUtils.toJsonString(summaryMap);
    }

    @Override
    public String executeSchemaByList(DynamicObject bizObj) {
        // An empty list of numbers is passed; what the searcher matches for an empty list is
        // decided inside match.
        return executeSchemaByList(bizObj,new ArrayList<>());
    }

    /**
     * 执行信使任务
     */
    @Override
    public String executeSchemaCourier(DynamicObject bizObj, String schemaNumber,Map<String, CourierParam> courierParam) {
        //1、规则匹配
        Object[] result=new SchemaSearcher().match(bizObj,schemaNumber);
        // Starts as the searcher's result, so a refused licence or an unmatched bill keeps its status.
        SchemaResult schemaResult=(SchemaResult)result[0];
        Schema schema=(Schema)result[1];
        if(schema!=null){
            String billType=bizObj.getDataEntityType().getName();
            //2、规则执行
            SchemaExecutor executor=new SchemaExecutor();
            // The context is built here, not through execute, so that the courier parameters are
            // attached before the schema runs.
            SchemaContext context=executor.buildContext(schema,billType,(Long) bizObj.getPkValue());
            context.setCourierParam(courierParam);
            schemaResult=executor.executeSchema(schema,context);
        }
        //5、让转换服务对结果进行转换
        IDISchemaResultPCDataConvert converter=new IDISchemaResultPCDataConvert();
        Map<String,Object> htmlMap=converter.convertObject(schemaResult,schema);
        //6、对转换完后的数据生成JSON并返回
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * 返回未经转换的匹配执行结果
     */
    @Override
    public String executeSchemaByListExt(DynamicObject bizObj, List<String> schemaNumbers) {
        // Serializes the whole two-slot array, result first and then schema, with no conversion.
        Object[] result=executeSchemaCore(bizObj,schemaNumbers);
        return IDIJSONUtils.toJsonString(result);
    }

    /**
     * 单据内置账对象
     */
    @Override
    public String billControl(DynamicObject bizObj) {
        String billType = bizObj.getDataEntityType().getName();
        //2-1 尝试装载数据库中的完整实体对象，不一定能成功
        Object pkValue = bizObj.getPkValue();
        // Becomes true only when the stored bill was loaded and merged without an exception.
        boolean hasBill = false;//单据是否存储过了
        if (pkValue != null) {
            try {
                // Only a positive Long or a non-empty String key counts as a saved bill; any other
                // key skips the load.
                if ((pkValue instanceof Long && (Long) pkValue > 0) || (pkValue instanceof String && !String.valueOf(pkValue).isEmpty())) {
                    DynamicObject newBizObj = BusinessDataServiceHelper.loadSingle(pkValue, billType);
                    //合并 newBiz;
                    bizObj = DynamicObjectCopyMergeUtil.mergeDynamicObject(bizObj, newBizObj);
                    hasBill = true;
                }

            } catch (Exception e) {
                // 装载失败时沿用传入的对象
            }
        }
        //1、规则匹配
        Object[] result = new SchemaSearcher().billControlMatch(bizObj);
        // billControlMatch uses its own matching, but it follows the same slot layout: result at
        // 0, schema at 1.
        Schema schema = (Schema) result[1];
        if (schema != null) {
            // A matched schema without a built-in control is not run. Its result is a new
            // SchemaResult with status "noexecute".
            if (schema.hasControl()){
                //规则有内置账控件，则执行规则
                SchemaExecutor executor = new SchemaExecutor();
                // The context is built from the bill object instead of its id, so a bill that was
                // never saved can still be evaluated.
                SchemaContext context = executor.buildContext(schema, billType, bizObj);
                //保存过的单据 
                if (hasBill && pkValue instanceof Long) {
                    // The bill id is set only when a load succeeded and the key is a Long; a
                    // String key leaves it unset.
                    context.setBillId((Long) pkValue);
                }
                SchemaResult schemaResult = executor.executeSchema(schema, context);
                result[0] = schemaResult;
            }else {
                //规则无内置账控件，不执行规则
                SchemaResult schemaResult =new SchemaResult();
                schemaResult.setStatus("noexecute");
                result[0] = schemaResult;
            }
        }
        // When nothing matched, slot 0 from billControlMatch is converted with a null schema.
        IDISchemaResultOpDataConvert converter=new IDISchemaResultOpDataConvert();
        Map<String,Object> resultMap=converter.convertObject((SchemaResult)result[0],schema);
        return IDIJSONUtils.toJsonString(resultMap);
    }

    /**
     * 根据策略Id，获取策略相关的基本信息。
     *
     * @param pkId 策略id
     * @return Object
     */
    @Override
    public ServiceResult<Object> querySchemaBasicInfo(Long pkId) {
        logger.info("querySchemaBasicInfo param: {}", pkId);
        Map<String, Object> basicInfoMap = new HashMap<>(8);
        // A null id skips the lookup and falls through to the error result.
        if (pkId != null) {
            try {
                DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(pkId, "idi_schema");
                if (schema != null) {
                    basicInfoMap.put("number", schema.getString("number"));
                    basicInfoMap.put("name", schema.getString("name"));
                    // The source entity is a reference, and its own number is returned. modifytime
                    // is returned as epoch milliseconds.
                    basicInfoMap.put("sourceentitynumber", schema.getDynamicObject("sourceentitynumber").getString("number"));
                    Date modifytime = (Date) schema.get("modifytime");
                    basicInfoMap.put("modifytime", modifytime.getTime());
                }
            } catch (Exception e) {
                logger.error("query schema error", e);
                // Entries filled before the failure are cleared, so a schema read only in part is
                // reported as missing rather than returned incomplete.
                basicInfoMap.clear();
            }
        }
        // An empty map covers three cases: a null id, no schema found, or a read failure. All
        // three return the same localized error message.
        if (basicInfoMap.isEmpty()) {
            ServiceResult<Object> errorResult = ServiceResult.error();
            errorResult.setMessage(ResManager.loadKDString("单据id不存在。", "IDISchemaServiceImpl_0", "data-idi-mservice", new Object[0]));
            return errorResult;
        }
        return ServiceResult.success(basicInfoMap);
    }

}
