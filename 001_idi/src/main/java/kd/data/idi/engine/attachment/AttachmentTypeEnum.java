/*
 * Turns the JSON text returned by an AI recognition interface into an AIRecognizerResultBase, with
 * one parser per attachment type code. getEnum picks a constant from the check method and template
 * number, and convertFromMatchType picks one from its stored code; the caller then passes the raw
 * response to that constant's parseAttachment. Every parser throws KDBizException on empty text
 * and builds a success result only when errorCode is "0"; otherwise it builds an error result
 * named after the attachment file. Each then copies requestId, errorCode and description from the
 * top-level JSON onto the result. OTHER uses the default parser, while BANK, CUSTOMER, RECOGNIZER
 * and WORD override it for their own data layouts.
 */
package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.attachment.CheckMethodEnum;

public enum AttachmentTypeEnum {
    // 1.银行回单
    BANK("1") {
        // Reads data as an array with one element per receipt, turns each element into a success
        // or error result, and wraps several results in one AIRecognizerResult.
        @Override
        public AIRecognizerResultBase parseAttachment(String dataText, AITemplate template, Attachment attachmentInfo) {
            if (StringUtils.isEmpty(dataText)) {
                throw new KDBizException("unspport parse. result is null on ai interface");
            }
            JSONObject jsonObject = JSONObject.parseObject(dataText);
            AIRecognizerResultBase resultBase;
            // Any errorCode other than the string "0", including a missing one, skips parsing and
            // yields an error result for the whole file.
            if ("0".equals(jsonObject.getString("errorCode"))) {
                JSONArray datas = jsonObject.getJSONArray("data");
                if (datas != null && !datas.isEmpty()) {
                    // 可能返回多张回单
                    List<AIRecognizerResultBase> list = new ArrayList<>(datas.size());
                    for (int index = 0; index < datas.size(); index++) {
                        JSONObject dataObj = datas.getJSONObject(index);
                        // The per-receipt status decides whether this element carries confidence
                        // and recognizeDetail maps, or only an errorInfo text.
                        boolean status = dataObj.getBoolean("recongnizeStatus");
                        AIRecognizerResultBase tempResult;
                        // Each receipt is named after the attachment plus its othersInfo; for
                        // example, file "a.pdf" with othersInfo "2" gives "a.pdf_2", so receipts
                        // split from one file keep distinct names.
                        String fileName = attachmentInfo.getFileName() + '_' + dataObj.getString("othersInfo");
                        if (status) {
                            // 成功回执单解析
                            tempResult = new AIRecognizerSuccessInfo(fileName, template, dataObj.getObject("confidence", Map.class),
                                    dataObj.getObject("recongnizeDetail", Map.class));
                        } else {
                            tempResult = new AIRecognizerErrorInfo(fileName);
                            tempResult.setDescription(dataObj.getString("errorInfo"));
                        }
                        list.add(tempResult);
                    }
                    // datas was checked to be non-empty, so list holds at least one result and
                    // get(0) is valid. One receipt is returned as is, while three receipts give an
                    // AIRecognizerResult holding three items.
                    if (list.size() <= 1) {
                        resultBase = list.get(0);
                    } else {
                        AIRecognizerResult finalResultBase = new AIRecognizerResult();
                        resultBase = finalResultBase;
                        // The lambda uses finalResultBase because resultBase is assigned in
                        // several branches and so cannot be captured.
                        list.forEach(item -> finalResultBase.addInfo(item));
                    }
                } else {
                    // A success code with a missing or empty data array still produces an error
                    // result rather than an empty success.
                    resultBase = new AIRecognizerErrorInfo(attachmentInfo.getFileName());
                }
            } else {
                resultBase = new AIRecognizerErrorInfo(attachmentInfo.getFileName());
            }
            // These fields are copied whichever branch ran, so error results also carry the
            // request id and error code.
            resultBase.setRequestId(jsonObject.getString("requestId"));
            resultBase.setErrorCode(jsonObject.getString("errorCode"));
            // The top-level description fills in only when none is set yet, so a single failed
            // receipt keeps its own errorInfo text.
            if (StringUtils.isEmpty(resultBase.getDescription())) {
                resultBase.setDescription(jsonObject.getString("description"));
            }
            return resultBase;
        }
    },
    // 0.其他
    OTHER("0"),
    // 2, 自定义
    CUSTOMER("2") {
        /*
        解析返回字段：
        data.recognitionArea 为表头字段值；
        data.table 按表格KEY存放二维数组，第一行为列标题，其余为数据行；
        data.confidence 为置信度，结构同上，但表格没有标题行；
        errorCode：0成功，非0失败；
        description：读取成功/失败描述；
        requestId：请求标识
        */
        @Override
        public AIRecognizerResultBase parseAttachment(String dataText, AITemplate template, Attachment attachmentInfo) {
            // A blank response is an exception here, not an error result, so callers must handle
            // KDBizException separately from a failed recognition.
            if (StringUtils.isEmpty(dataText)) {
                throw new KDBizException("unspport parse. result is null on ai interface");
            }
            JSONObject jsonObject = JSONObject.parseObject(dataText);
            AIRecognizerResultBase resultBase;
            if ("0".equals(jsonObject.getString("errorCode"))) {
                JSONObject dataJson = jsonObject.getJSONObject("data");
                Map<String, Object> detailMap = new HashMap<>(10);
                // Header fields are copied first, so a table key added below replaces any header
                // field that has the same name.
                Map<String, Object> headData = dataJson.getObject("recognitionArea", Map.class);
                detailMap.putAll(headData);
                JSONObject tableJson = dataJson.getJSONObject("table");
                // 先按KEY处理表格数据（primitive类型的数据）
                Set<String> tableKeySet = tableJson.keySet();
                for (String tableKey : tableKeySet) {
                    JSONArray tableDataArray = tableJson.getJSONArray(tableKey);
                    // An empty or missing table array is skipped, so that key does not appear in
                    // detailMap at all.
                    if (CollectionUtils.isNotEmpty(tableDataArray)) {
                        // Row 0 supplies the column titles and fixes the column count; each later
                        // row becomes a title-to-value map. For example,
                        // [["name","amt"],["A","1"],["B","2"]] becomes [{name=A, amt=1}, {name=B,
                        // amt=2}].
                        JSONArray tableTitle = tableDataArray.getJSONArray(0);
                        int columnCount = tableTitle.size();
                        List<Map<String, Object>> dataList = new ArrayList<>(5);
                        // 从第二行开始，第一行为标题
                        for (int row = 1; row < tableDataArray.size(); row++) {
                            JSONArray rowData = tableDataArray.getJSONArray(row);
                            Map<String, Object> rowDataMap = new HashMap<>(columnCount);
                            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                                // 字段值暂时不处理
                                rowDataMap.put(tableTitle.getString(columnIndex), rowData.getString(columnIndex));
                            }
                            dataList.add(rowDataMap);
                        }
                        detailMap.put(tableKey, dataList);
                    }

                }
                // 按照置信度处理表格数据
                JSONObject confidenceJson = dataJson.getJSONObject("confidence");
                Map<String, Object> confidenceMap = new HashMap<>(10);
                // Confidence is optional; without it the success result carries an empty
                // confidence map.
                if (confidenceJson != null) {
                    Map<String, Object> confidenceHeadData = confidenceJson.getObject("recognitionArea", Map.class);
                    confidenceMap.putAll(confidenceHeadData);
                    JSONObject confidenceTableJson = confidenceJson.getJSONObject("table");
                    if (confidenceTableJson != null) {
                        Set<String> confidenceTableKeySet = confidenceTableJson.keySet();
                        for (String tableKey : confidenceTableKeySet) {
                            // Confidence tables have no title row, so their column names are taken
                            // from the title row of the same key in the data table. A key that is
                            // missing or empty on either side is skipped.
                            JSONArray realTableDataArray = tableJson.getJSONArray(tableKey);
                            JSONArray confidenceTableDataArray = confidenceTableJson.getJSONArray(tableKey);
                            if (realTableDataArray == null || realTableDataArray.isEmpty() || confidenceTableDataArray == null || confidenceTableDataArray.isEmpty()) {
                                continue;
                            }
                            JSONArray tableTitle = realTableDataArray.getJSONArray(0);
                            // 注意置信度是没有主标题的，列数是字段数
                            int columnCount = tableTitle.size();
                            List<Map<String, Object>> confidenceDataList = new ArrayList<>(10);
                            // Row starts at 0 because there is no title row here. With the titles
                            // name and amt, the confidence row ["0.9","0.8"] becomes {name=0.9,
                            // amt=0.8}.
                            for (int row = 0; row < confidenceTableDataArray.size(); row++) {
                                JSONArray confidenceRowData = confidenceTableDataArray.getJSONArray(row);
                                Map<String, Object> confidenceRowDataMap = new HashMap<>(columnCount);
                                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                                    // 字段值暂时不处理
                                    confidenceRowDataMap.put(tableTitle.getString(columnIndex), confidenceRowData.getString(columnIndex));
                                }
                                confidenceDataList.add(confidenceRowDataMap);
                            }
                            confidenceMap.put(tableKey, confidenceDataList);
                        }
                    }
                }
                // The template passed in is attached unchanged, and the confidence and detail maps
                // share the same keys so they can be matched field by field.
                resultBase = new AIRecognizerSuccessInfo(attachmentInfo.getFileName(), template, confidenceMap, detailMap);
            } else {
                resultBase = new AIRecognizerErrorInfo(attachmentInfo.getFileName());
            }
            resultBase.setRequestId(jsonObject.getString("requestId"));
            resultBase.setErrorCode(jsonObject.getString("errorCode"));
            // Unlike BANK and RECOGNIZER, this parser always overwrites the description with the
            // top-level one.
            resultBase.setDescription(jsonObject.getString("description"));
            return resultBase;
        }
    },
    // 3, 通用附件识别
    RECOGNIZER("3") {
        @Override
        public AIRecognizerResultBase parseAttachment(String dataText, AITemplate template, Attachment attachmentInfo) {
            // The layout is the same as CUSTOMER but nested under data.result, and data also names
            // the template the recognizer matched.
            if (StringUtils.isEmpty(dataText)) {
                throw new KDBizException("unspport parse. result is null on ai interface");
            }
            JSONObject jsonObject = JSONObject.parseObject(dataText);
            AIRecognizerResultBase resultBase;
            if ("0".equals(jsonObject.getString("errorCode"))) {
                JSONObject data = jsonObject.getJSONObject("data");
                // A success code whose data object is missing or empty still gives an error
                // result.
                if (data != null && !data.isEmpty()) {
                    /*
                     data: {
                       templateNumber: 业务模板编码
                       templateId: 业务模板主键
                       result: { // 识别结果
                         recognitionArea: { 表头字段 },
                         table: { 表格KEY: [[标题行], [数据行]...] },
                         confidence: { // 置信度
                           recognitionArea: { },
                           table: { 表格KEY: [[数据行]...] }
                         }
                       }
                     }
                     */
                    String templateIdStr = data.getString("templateId");
                    String templateNumber = data.getString("templateNumber");
                    // The result carries a template built from the response, not the template
                    // argument. Long.parseLong throws NumberFormatException if templateId is
                    // absent or not numeric.
                    AITemplate matchTemplate = new AITemplate();
                    matchTemplate.setId(Long.parseLong(templateIdStr));
                    matchTemplate.setNumber(templateNumber);

                    JSONObject resultJson = data.getJSONObject("result");
                    Map<String, Object> detailMap = new HashMap<>(10);
                    // Header fields go in first, so a table with the same key overrides them.
                    Map<String, Object> headData = resultJson.getObject("recognitionArea", Map.class);
                    detailMap.putAll(headData);
                    JSONObject tableJson = resultJson.getJSONObject("table");
                    // 先按KEY处理表格数据（primitive类型的数据）
                    Set<String> tableKeySet = tableJson.keySet();
                    for (String tableKey : tableKeySet) {
                        JSONArray tableDataArray = tableJson.getJSONArray(tableKey);
                        // As in CUSTOMER, row 0 holds the titles and each following row maps title
                        // to string value; empty tables are left out.
                        if (CollectionUtils.isNotEmpty(tableDataArray)) {
                            JSONArray tableTitle = tableDataArray.getJSONArray(0);
                            int columnCount = tableTitle.size();
                            List<Map<String, Object>> dataList = new ArrayList<>(5);
                            // 从第二行开始，第一行为标题
                            for (int row = 1; row < tableDataArray.size(); row++) {
                                JSONArray rowData = tableDataArray.getJSONArray(row);
                                Map<String, Object> rowDataMap = new HashMap<>(columnCount);
                                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                                    // 字段值暂时不处理
                                    rowDataMap.put(tableTitle.getString(columnIndex), rowData.getString(columnIndex));
                                }
                                dataList.add(rowDataMap);
                            }
                            detailMap.put(tableKey, dataList);
                        }

                    }
                    // 按照置信度处理表格数据
                    JSONObject confidenceJson = resultJson.getJSONObject("confidence");
                    Map<String, Object> confidenceMap = new HashMap<>(10);
                    // Confidence is optional; when it is absent the confidence map stays empty but
                    // the result is still a success.
                    if (confidenceJson != null) {
                        Map<String, Object> confidenceHeadData = confidenceJson.getObject("recognitionArea", Map.class);
                        confidenceMap.putAll(confidenceHeadData);
                        JSONObject confidenceTableJson = confidenceJson.getJSONObject("table");
                        if (confidenceTableJson != null) {
                            Set<String> confidenceTableKeySet = confidenceTableJson.keySet();
                            for (String tableKey : confidenceTableKeySet) {
                                // Confidence rows borrow their column names from the data table's
                                // title row for the same key, and start at row 0 because they have
                                // no titles.
                                JSONArray realTableDataArray = tableJson.getJSONArray(tableKey);
                                JSONArray confidenceTableDataArray = confidenceTableJson.getJSONArray(tableKey);
                                if (realTableDataArray == null || realTableDataArray.isEmpty() || confidenceTableDataArray == null || confidenceTableDataArray.isEmpty()) {
                                    continue;
                                }
                                JSONArray tableTitle = realTableDataArray.getJSONArray(0);
                                int columnCount = tableTitle.size();
                                List<Map<String, Object>> confidenceDataList = new ArrayList<>(10);
                                for (int row = 0; row < confidenceTableDataArray.size(); row++) {
                                    JSONArray confidenceRowData = confidenceTableDataArray.getJSONArray(row);
                                    Map<String, Object> confidenceRowDataMap = new HashMap<>(columnCount);
                                    for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                                        // 字段值暂时不处理
                                        confidenceRowDataMap.put(tableTitle.getString(columnIndex), confidenceRowData.getString(columnIndex));
                                    }
                                    confidenceDataList.add(confidenceRowDataMap);
                                }
                                confidenceMap.put(tableKey, confidenceDataList);
                            }
                        }
                    }
                    // matchTemplate, not the template parameter, goes into the success result.
                    resultBase = new AIRecognizerSuccessInfo(attachmentInfo.getFileName(), matchTemplate, confidenceMap, detailMap);
                } else {
                    resultBase = new AIRecognizerErrorInfo(attachmentInfo.getFileName());
                }
            } else {
                resultBase = new AIRecognizerErrorInfo(attachmentInfo.getFileName());
            }
            resultBase.setRequestId(jsonObject.getString("requestId"));
            resultBase.setErrorCode(jsonObject.getString("errorCode"));
            // The top-level description is applied only when no description is set already.
            if (StringUtils.isEmpty(resultBase.getDescription())) {
                resultBase.setDescription(jsonObject.getString("description"));
            }
            return resultBase;
        }
    },
    // 4，重点文字
    WORD("4") {
        @Override
        public AIRecognizerResultBase parseAttachment(String dataText, AITemplate template, Attachment attachmentInfo) {
            if (StringUtils.isEmpty(dataText)) {
                throw new KDBizException("unspport parse. result is null on ai interface");
            }
            JSONObject jsonObject = JSONObject.parseObject(dataText);
            AIRecognizerResultBase resultBase;
            // The response holds one combined_result text. It is stored under the name of the
            // template's single preset field, with a fixed confidence of 1.
            if ("0".equals(jsonObject.getString("errorCode"))) {
                // 重点词汇识别只有一个字段，用一个大类去匹配
                Map<String, Object> dataDetailMap = new HashMap<>(2);
                JSONObject dataJson = jsonObject.getJSONObject("data");
                String allWord = dataJson.getString("combined_result");
                // 查询模板的通用文字字段
                AIParam fieldQueryParam = new AIParam(CheckMethodEnum.PRESET, template.getId(), 0L, 0L, 0L, "idi_schema");
                List<AttachmentField> fieldList = AttachmentServiceFactory.getServiceInstance(CheckMethodEnum.PRESET).queryTemplateField(fieldQueryParam);
                // Exactly one field is required: none or more than one throws KDBizException
                // before any result is built.
                if (CollectionUtils.isEmpty(fieldList)) {
                    throw new KDBizException(ResManager.loadKDString("无通用文字字段", "AttachmentTypeEnum_0", "data-idi-core", new Object[0]));
                } else if (fieldList.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("通用文字字段存在多个，附件字段数据异常", "AttachmentTypeEnum_1", "data-idi-core", new Object[0]));
                }
                AttachmentField af = fieldList.get(0);
                String fieldName = af.getName();
                dataDetailMap.put(fieldName, allWord);

                Map<String, Object> recognitionDataMap = new HashMap<>(2);
                // The recognizer returns no confidence for this text, so the field's confidence is
                // set to the constant 1.
                recognitionDataMap.put(fieldName, 1);
                resultBase = new AIRecognizerSuccessInfo(attachmentInfo.getFileName(), template, recognitionDataMap, dataDetailMap);
            } else {
                // Unlike most other error paths, this error result also records the template.
                resultBase = new AIRecognizerErrorInfo(attachmentInfo.getFileName(), template);
            }
            resultBase.setRequestId(jsonObject.getString("requestId"));
            resultBase.setErrorCode(jsonObject.getString("errorCode"));
            resultBase.setDescription(jsonObject.getString("description"));
            return resultBase;
        }
    };

    /**
     * Type code string that convertFromMatchType compares against; each constant has a distinct
     * one.
     */
    private String type;

    AttachmentTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Linear search over all constants by code. A null or unknown code returns null rather than
     * OTHER, so callers must check for null.
     */
    public static AttachmentTypeEnum convertFromMatchType(String type) {
        if (type != null) {
            for (AttachmentTypeEnum e : AttachmentTypeEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * CUSTOM maps to CUSTOMER, and PRESET with the two listed template numbers maps to WORD or
     * BANK. Every other combination, including a null argument, falls to OTHER, and RECOGNIZER is
     * not returned from here.
     */
    public static AttachmentTypeEnum getEnum(CheckMethodEnum checkMethodEnum, String templateNumber) {
        // 1、自定义
        if (checkMethodEnum == CheckMethodEnum.CUSTOM) {
            return AttachmentTypeEnum.CUSTOMER;
        } else if (checkMethodEnum == CheckMethodEnum.PRESET) {
            // 2、预置模板，根据模板编码区分
            if ("OPM-GeneralSpotting".equals(templateNumber)) {
                // 2.1、重点文字
                return AttachmentTypeEnum.WORD;
            } else if ("OPM-BankReceipt".equals(templateNumber)) {
                // 2.2、回单
                return AttachmentTypeEnum.BANK;
            }
        }
        return AttachmentTypeEnum.OTHER;
    }

    /**
     * 解析文件数据
     *
     * @param dataText       返回文本数据
     * @param template       模板
     * @param attachmentInfo 附件文件信息
     * @return 识别结果
     */
    public AIRecognizerResultBase parseAttachment(String dataText, AITemplate template, Attachment attachmentInfo) {
        // Default parser, used by OTHER: the whole data object becomes the detail map, and its
        // confidence entry becomes the recognition map.
        if (StringUtils.isEmpty(dataText)) {
            throw new KDBizException("unspport parse. result is null on ai interface");
        }
        JSONObject jsonObject = JSONObject.parseObject(dataText);
        AIRecognizerResultBase resultBase;
        if ("0".equals(jsonObject.getString("errorCode"))) {
            // The confidence entry is read from a separate JSONObject view before the remove, so
            // the recognition map keeps it while the detail map drops it.
            Map<String, Object> dataDetailMap = jsonObject.getObject("data", Map.class);
            JSONObject dataJson = jsonObject.getJSONObject("data");
            Map<String, Object> recognitionDataMap = dataJson.getObject("confidence", Map.class);
            // 删除置信度信息
            dataDetailMap.remove("confidence");
            resultBase = new AIRecognizerSuccessInfo(attachmentInfo.getFileName(), template, recognitionDataMap, dataDetailMap);

        } else {
            // The error result keeps the template so the caller can tell which template failed.
            resultBase = new AIRecognizerErrorInfo(attachmentInfo.getFileName(), template);
        }
        resultBase.setRequestId(jsonObject.getString("requestId"));
        resultBase.setErrorCode(jsonObject.getString("errorCode"));
        // The description is always overwritten with the top-level one here.
        resultBase.setDescription(jsonObject.getString("description"));
        return resultBase;
    }

}
