/*
 * Lists every stored schema result of one bill in JF display format, one map per schema-level
 * result. The helper returns schema-level records paired with their item records, and each pair
 * goes through IDISchemaResultJFDataConvert.
 */
package kd.data.idi.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.data.idi.dataconverter.IDISchemaResultJFDataConvert;
import kd.data.idi.util.SchemaExeResultHelper;

public class IDISchemaResultQueryServiceImpl implements IDISchemaResultQueryService {

    private static final Log logger=LogFactory.getLog(IDISchemaResultQueryServiceImpl.class);

    @Override
    public List<Map<String, Object>> querySchemaResultByBill(String billId, String entityNumber) {

        logger.info("IDISchemaResultQueryServiceImpl.querySchemaResultByBill(String billId, String entityNumber). param:%s",billId,entityNumber);

        // An empty bill id is rejected with a localized business exception before any query.
        // entityNumber is passed through unchecked.
        if(StringUtils.isEmpty(billId)) {
            throw new KDBizException(ResManager.loadKDString("单据id不能为空","IDISchemaResultQueryServiceImpl_0","data-idi-mservice",new Object[0]));
        }

        // Each key is a schema-level result record, and its value is that record's item-level
        // results. Each pair becomes one entry of the returned list, in the map's iteration order.
        Map<DynamicObject,List<DynamicObject>> resultMap=SchemaExeResultHelper.querySchemaResultByBill(billId,entityNumber);
        Set<Map.Entry<DynamicObject, List<DynamicObject>>> entrySet=resultMap.entrySet();
        // Sized to the number of schema results, because exactly one map is added per entry.
        List<Map<String,Object>> resultList=new ArrayList<>(resultMap.size());
        IDISchemaResultJFDataConvert convert=new IDISchemaResultJFDataConvert();
        for(Map.Entry<DynamicObject, List<DynamicObject>> schemaToItemEntry:entrySet){
            //转成前端页面需要的数据格式
            DynamicObject schemaResult=schemaToItemEntry.getKey();
            List<DynamicObject> itemResultList=schemaToItemEntry.getValue();
            Map<String,Object> schemaResultMap=convert.convertObject(schemaResult,itemResultList);
            resultList.add(schemaResultMap);
        }

        logger.info("IDISchemaResultQueryServiceImpl.querySchemaResultByBill(String billId, String entityNumber). result:%s",resultList);
        return resultList;
    }
}
