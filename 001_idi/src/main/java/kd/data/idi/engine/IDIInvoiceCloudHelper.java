/*
 * Collects the invoices linked to a bill from a dispatched invoice service into one map. Parsed
 * invoice objects go in a list under INVOICE, and the other bills that use each invoice are stored
 * per invoice serial number under REPEAT. queryInvoice gets the ids to query from achieveExpense:
 * for ap_finapbill these are the invoice ids from its inventry entry, and for any other bill type
 * it is the bill's own primary key. It then calls queryInvoiceCore once per id, and each call adds
 * to the same map. recognizeSuccessInvoice strips and filters each invoice's expenseInfo before
 * InvoiceParser turns the invoice JSON into an object.
 */
package kd.data.idi.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.InvoiceParser;

/**
 * 连接发票云的帮手
 *
 */
public class IDIInvoiceCloudHelper {

    /**
     * Value the response's errcode must equal for the call to count as successful; any other
     * value, including a missing errcode, raises an exception.
     */
    private static final String SUCCESS_CODE = "0000";
    /**
     * 发票数据
     */
    public static final String INVOICE = "invoiceData";

    /**
     * repeat data
     */

    public static final String REPEAT = "repeatData";

    /**
     * Returns an empty map for a null bill. Otherwise every id from achieveExpense is queried and
     * all results gather in one map, so two ids with three invoices each give a six-element
     * INVOICE list. INVOICE and REPEAT stay absent if no query returned data.
     */
    public static Map<String, Object> queryInvoice(DynamicObject billObj) {

        Map<String, Object> dataMap = new HashMap<>();
        if (billObj == null) {
            return dataMap;
        }
        List<String> expenseIdList = achieveExpense(billObj);
        long st = System.currentTimeMillis();
        for (String reimbursementId : expenseIdList) {
            queryInvoiceCore(billObj, reimbursementId, dataMap);
        }
        SchemaExecutorLogger.info("use invoiceCloud,  query :%d, cost: %d (ms)", expenseIdList.size(), System.currentTimeMillis() - st);
        return dataMap;
    }



    /**
     * A failed service call, a null response or a non-success errcode each raise KDBizException,
     * so one bad id stops the whole loop in queryInvoice. The INVOICE list and REPEAT map are
     * created on the first non-empty result and reused by later calls, so the caller must pass the
     * same map for every id of a bill.
     */
    public static void queryInvoiceCore(DynamicObject billObj, String reimbursementId, Map<String, Object> dataMap) {
        JSONObject resultJson = null;
        try {
            resultJson = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "InputService",
                    "queryInvoiceByExpenseId", new Object[]{reimbursementId});
        } catch (Exception ex) {
            SchemaExecutorLogger.error(ex);
            throw new KDBizException(ResManager.loadKDString("未找到星瀚发票云的服务，请联系管理员", "IDIInvoiceCloudHelper_1", "data-idi-core"));
        }
        SchemaExecutorLogger.info("use invoiceCloud, billid %s, result %s", reimbursementId, resultJson);
        if (resultJson == null) {
            throw new KDBizException(ResManager.loadKDString("对接星瀚发票云异常", "IDIInvoiceCloudHelper_0", "data-idi-core"));
        }
        String errcode = resultJson.getString("errcode");
        if (!SUCCESS_CODE.equals(errcode)) {
            throw new KDBizException(ResManager.loadKDString("对接星瀚发票云异常", "IDIInvoiceCloudHelper_0", "data-idi-core"));
        }
        // The image number comes from the bill's primary key, not from reimbursementId, so every
        // id of one bill shares it.
        String imageNumber = InvoiceParser.getImageNumber(billObj.getPkValue().toString());
        JSONArray invoiceJsonArray = resultJson.getJSONArray("data");
        // An empty or missing data array returns before any map entry is created.
        if (invoiceJsonArray == null || invoiceJsonArray.isEmpty()) {
            return;
        }
        List<DynamicObject> successInvoiceList = (List<DynamicObject>) dataMap.get(INVOICE);
        if (successInvoiceList == null) {
            successInvoiceList = new ArrayList<>(invoiceJsonArray.size());
            dataMap.put(INVOICE, successInvoiceList);
        }
        Map<String, List<RepeatInvoiceInfo>> repeatMap = (Map<String, List<RepeatInvoiceInfo>>) dataMap.get(REPEAT);
        if (repeatMap == null) {
            repeatMap = new HashMap<>(invoiceJsonArray.size());
            dataMap.put(REPEAT, repeatMap);
        }
        for (int i = 0; i < invoiceJsonArray.size(); i++) {
            recognizeSuccessInvoice(invoiceJsonArray.getJSONObject(i), billObj, imageNumber, successInvoiceList, repeatMap, reimbursementId);
        }
    }

    // 获取发票的关联单据主键
    public static List<String> achieveExpense(DynamicObject dynamicBillObj) {
        List<String> list = new ArrayList<>(2);

        // The entity name alone decides where the ids to query come from.
        String entityNumber = dynamicBillObj.getDynamicObjectType().getName();
        if ("ap_finapbill".equals(entityNumber)) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("IDIInvoiceCloudHelper.achieveExpense",
                    "ap_finapbill", "inventry.invid",
                    new QFilter[]{new QFilter("id", "=", dynamicBillObj.getLong("id"))}, null)) {
                for (Row row : dataSet) {
                    long invoiceId = row.getLong("inventry.invid");
                    // Rows whose invoice id is zero or negative add no id.
                    if (invoiceId <= 0) {
                        continue;
                    }
                    list.add(String.valueOf(invoiceId));
                }
            }

        } else {
            // For any other bill type, the bill itself is the single id queried.
            list.add(String.valueOf(dynamicBillObj.getPkValue()));
        }

        return list;
    }

    /**
     * Mutates data by removing expenseInfo when it is present, so InvoiceParser never receives it.
     */
    public static void recognizeSuccessInvoice(JSONObject data, DynamicObject dynamicBillObj, String imageNumber, List<DynamicObject> invoiceList, Map<String,
            List<RepeatInvoiceInfo>> repeatMap, String reimbursementId) {

        String repeatInfoStr = IDIJSONUtils.toJsonString(data.getJSONArray("expenseInfo"));
        // Only a non-empty serialized expenseInfo is parsed into usage entries.
        if (StringUtils.isNotEmpty(repeatInfoStr)) {
            SchemaExecutorLogger.info("repeatInfoStr :" + repeatInfoStr);
            List<RepeatInvoiceInfo> repeatList = IDIJSONUtils.jsonCastToList(repeatInfoStr, RepeatInvoiceInfo.class);
            data.remove("expenseInfo");
            if (repeatList != null && !repeatList.isEmpty()) {
                Iterator<RepeatInvoiceInfo> iterator = repeatList.iterator();
                while (iterator.hasNext()) {
                    RepeatInvoiceInfo info = iterator.next();
                    // Drops usages with status "1" and the usage by the id being queried, leaving
                    // only other bills. For example, usages by bill A (status 0), bill B (status
                    // 1) and the current id leave just A.
                    if ("1".equals(info.getStatus()) || reimbursementId.equals(info.getExpenseId())) {
                        iterator.remove();
                    }
                }

                String invoiceKey = data.getString("serialNo");
                // Stored under serialNo even when the filter emptied the list, and a later invoice
                // with the same serialNo replaces the earlier list.
                repeatMap.put(invoiceKey, repeatList);
            }

        }

        DynamicObject invoiceData = InvoiceParser.recognizeSuccessInvoice(data, dynamicBillObj.getPkValue().toString(), imageNumber);
        // Each parsed invoice gets an id taken from the nanosecond clock.
        invoiceData.set("id", System.nanoTime());
        invoiceList.add(invoiceData);
    }

    /**
     * Target type for casting expenseInfo entries through IDIJSONUtils.jsonCastToList, which is
     * why it has a no-argument constructor and setters.
     */
    protected static class RepeatInvoiceInfo {

        /**
         * 发票使用单据编号
         */
        private String expenseNum;

        /**
         * 发票使用单据Id
         */
        private String expenseId;

        /**
         * 发票使用单据状态
         */
        private String status;

        public RepeatInvoiceInfo() {
        }

        public void setExpenseId(String expenseId) {
            this.expenseId = expenseId;
        }

        public void setExpenseNum(String expenseNum) {
            this.expenseNum = expenseNum;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getExpenseId() {
            return expenseId;
        }

        public String getStatus() {
            return status;
        }

        public String getExpenseNum() {
            return expenseNum;
        }
    }
}
