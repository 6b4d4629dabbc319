/*
 * Deserializes a SchemaResult from its JSON string and turns it into display data. It produces
 * either a PC-format JSON string or a JF-format map, using the Schema embedded in the result
 * itself. Both methods return null for a null or empty input without parsing anything.
 */
package kd.data.idi.mservice;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultJFDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.util.IDIJSONUtils;

public class IDISchemaResultConvertServiceImpl implements IDISchemaResultConvertService {

    private static final Log logger= LogFactory.getLog(IDISchemaResultConvertServiceImpl.class);

    @Override
    public String pcDataConvert(String schemaResultStr) {

        logger.info("IDISchemaResultConvertServiceImpl.pcDataConvert(String schemaResultStr). param:%s",schemaResultStr);
        String result=null;
        if(StringUtils.isNotEmpty(schemaResultStr)){

            SchemaResult sr= IDIJSONUtils.cast(schemaResultStr,SchemaResult.class);

            IDISchemaResultPCDataConvert converter=new IDISchemaResultPCDataConvert();
            // The schema comes from the deserialized result, so the input JSON must carry it for
            // the converter to use.
            Map<String,Object> resultMap=converter.convertObject(sr,sr.getSchema());

            result=IDIJSONUtils.toJsonString(resultMap);
        }

        logger.info("IDISchemaResultConvertServiceImpl.pcDataConvert(String schemaResultStr). result:%s",result);
        return result;
    }

    @Override
    public Map<String,Object> jfhtDataConvert(String schemaResultStr) {

        logger.info("IDISchemaResultConvertServiceImpl.jfhtDataConvert(String schemaResultStr). param:%s",schemaResultStr);
        Map<String,Object> result=null;
        if(StringUtils.isNotEmpty(schemaResultStr)){

            SchemaResult sr= IDIJSONUtils.cast(schemaResultStr,SchemaResult.class);

            IDISchemaResultJFDataConvert jfDataConvert=new IDISchemaResultJFDataConvert();
            // Unlike pcDataConvert, the converted map is returned as a map and not serialized to a
            // string.
            result=jfDataConvert.convertObject(sr,sr.getSchema());
        }
        logger.info("IDISchemaResultConvertServiceImpl.jfhtDataConvert(String schemaResultStr). result:%s",result);
        return result;
    }
}
