/*
 * Runs a matched schema for a business bill in parallel mode, or polls a run already under way,
 * and returns display JSON for a PC page. The three public execute overloads differ only in how
 * SchemaSearcher matches: all schemas, one number or a list. Each passes that choice as a function
 * into executeSchemaCore. The searcher's Object[] holds the SchemaResult in slot 0 and the matched
 * Schema, or null, in slot 1. The core either rebuilds the last stored result of a run already
 * going for the same schema, bill, bill type and page, or starts a new SchemaParallelExecutor run.
 * querySchemaResult reloads the latest stored record and its schema definition, and every response
 * carries parallel=true plus an end flag.
 */
package kd.data.idi.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.engine.SchemaParallelExecutor;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SchemaExeResultHelper;

public class IDISchemaParallelServiceImpl implements IDISchemaParallelService {

    /**
     * Key that marks the output map as coming from this parallel service; it is set to true on
     * every response.
     */
    private final static String Parallel_key="parallel";

    /**
     * Key for the completion flag; false means the run has not finished.
     */
    private final static String End_key="end";

    private static final Log logger=LogFactory.getLog(IDISchemaParallelServiceImpl.class);

    @Override
    public String executeSchema(DynamicObject bizObj,String pageId) {
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String pageId). param:%s",bizObj,pageId);

        // The lambda picks only the match strategy, so all three overloads share one execution
        // path and one response shape.
        String result=  executeSchemaCore(searcher->searcher.match(bizObj),bizObj,pageId);

        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String pageId). result:%s",result);
        return result;
    }

    @Override
    public String executeSchema(DynamicObject bizObj, String schemaNumber,String pageId) {
        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String schemaNumber, String pageId). param:%s",new Object[]{bizObj,schemaNumber,pageId});

        String result=executeSchemaCore(searcher->searcher.match(bizObj,schemaNumber),bizObj,pageId);

        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, String schemaNumber, String pageId). result:%s",result);
        return result;
    }

    @Override
    public String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers,String pageId) {

        logger.info("IDISchemaParallelServiceImpl.executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers, String pageId). param:%s",new Object[]{bizObj,schemaNumbers,pageId});

        String result=  executeSchemaCore(searcher->searcher.match(bizObj,schemaNumbers),bizObj,pageId);

        logger.info("IDISchemaParallelServiceImpl.executeSchema(DynamicObject bizObj, List<String> schemaNumbers, String pageId). result:%s",result);
        return result;
    }

    /**
     * searcherFunction must return an Object[] with the SchemaResult at index 0 and the Schema, or
     * null, at index 1. Slot 0 is overwritten only when a schema matched. end starts true, so an
     * unmatched bill reports a finished state.
     */
    private String executeSchemaCore(Function<SchemaSearcher,Object[]> searcherFunction, DynamicObject bizObj,String pageId){
        //1、规则匹配
        SchemaSearcher ss=new SchemaSearcher();
        Object[] result=searcherFunction.apply(ss);
        Schema schema=(Schema)result[1];
        boolean end=true;
        if(schema!=null){
            String billType=bizObj.getDataEntityType().getName();
        //2、规则执行
            long billId= (Long) bizObj.getPkValue();
            // If a run for this schema, bill id, bill type and page is already going, no second
            // run is started. The last stored record is rebuilt, and the Pair's Boolean becomes
            // the end flag, so repeated calls poll instead of launching duplicates.
            if(SchemaExeResultHelper.isRunning(schema,billId,billType,pageId)){
                DynamicObject schemaResultRecord=SchemaExeResultHelper.queryLastSchemaResult(schema, (Long) bizObj.getPkValue(),billType,pageId);
                Pair<SchemaResult,Boolean> queryResult=SchemaExeResultHelper.build(schemaResultRecord,schema,(Long)bizObj.getPkValue(),billType,pageId);
                end=queryResult.getValue();
                result[0]=queryResult.getKey();
            }else {
                // A new parallel run is started and its returned result is sent back at once. end
                // is forced to false so the response reports the run as unfinished.
                result[0]=new SchemaParallelExecutor().execute(schema,billType,(Long)bizObj.getPkValue(),pageId);
                end=false;
            }

        }

        // With no match, slot 0 still holds the searcher's own result, and it is converted with a
        // null schema.
        SchemaResult schemaResult=(SchemaResult)result[0];
        IDISchemaResultPCDataConvert converter=new IDISchemaResultPCDataConvert();
        Map<String,Object> htmlMap=converter.convertObject(schemaResult,schema);
        // The two flags are put after conversion, so they replace any converter entries with the
        // same keys.
        htmlMap.put(Parallel_key,true);
        htmlMap.put(End_key,end);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public String querySchemaResult(DynamicObject bizObj, String pageId) {
        logger.info("IDISchemaParallelServiceImpl.querySchemaResult(DynamicObject bizObj, String pageId). param:%s",bizObj,pageId);
        String billType=bizObj.getDataEntityType().getName();
        // A null schema is passed here, unlike executeSchemaCore, which passes the matched one, so
        // the lookup is by bill, bill type and page only.
        DynamicObject schemaResultRecord=SchemaExeResultHelper.queryLastSchemaResult(null,(Long)bizObj.getPkValue(),billType,pageId);
        boolean end=true;
        Map<String,Object> htmlMap;
        if(schemaResultRecord!=null) {
            // The stored record names its schema by id. The definition is rebuilt from the
            // rule_tag JSON column, then number, name and id are copied onto it from their own
            // columns.
            long schemaId=schemaResultRecord.getLong("schema");
            DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag", new QFilter[]{new QFilter("id", "=", schemaId)});
            Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
            schema.setNumber(schemaObj.getString("number"));
            schema.setName(schemaObj.getString("name"));
            schema.setId(schemaObj.getLong("id"));

            Pair<SchemaResult,Boolean> queryResult=SchemaExeResultHelper.build(schemaResultRecord,schema,(Long)bizObj.getPkValue(),billType,pageId);
            end=queryResult.getValue();
            SchemaResult schemaResult=queryResult.getKey();
            IDISchemaResultPCDataConvert converter=new IDISchemaResultPCDataConvert();
            htmlMap=converter.convertObject(schemaResult,schema);
        }else {
            // With no stored record, the response holds only the two flags, and end stays true.
            htmlMap=new HashMap<>();
        }
        htmlMap.put(Parallel_key,true);
        htmlMap.put(End_key,end);
        String result=IDIJSONUtils.toJsonString(htmlMap);
        logger.info("IDISchemaParallelServiceImpl.querySchemaResult(DynamicObject bizObj, String pageId). result:%s",result);
        return result;
    }
}
