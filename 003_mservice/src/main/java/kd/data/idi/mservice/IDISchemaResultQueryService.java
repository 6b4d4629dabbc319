/*
 * Declares a result lookup by bill id and op, returning a list of maps.
 */
package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

/**
 * 模型结果查询service
 */
public interface IDISchemaResultQueryService {

    List<Map<String, Object>> querySchemaResultByBill(String billId, String op);
}
