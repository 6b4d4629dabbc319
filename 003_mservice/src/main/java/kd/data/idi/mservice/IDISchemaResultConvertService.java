/*
 * Declares conversions of a result string into another string or into a map.
 */
package kd.data.idi.mservice;

import java.util.Map;

/**
 * 模型结果转换service
 */
public interface IDISchemaResultConvertService {

    String pcDataConvert(String result);

    Map<String, Object> jfhtDataConvert(String result);

}
