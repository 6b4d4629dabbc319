package kd.data.idi.engine.attachment;

import java.util.Map;

/**
 * 识别成功的结果对象：文件名、模板、各字段的置信度与识别值。A table field holds a list of row
 * maps in both maps, the rows of the two lists in the same order. Stored as JSON to be reused
 * for the same file, so it round-trips through fastjson.
 */
public class AIRecognizerSuccessInfo extends AIRecognizerResultBase {

    /**
     * Previously serialized instances deserialize only while this value stays the same.
     */
    private static final long serialVersionUID = -5125488574606071338L;

    private String fileName;

    private AITemplate template;

    /**
     * Confidence per field (for a table, a list of row maps of confidences).
     */
    private Map<String, Object> recognitionDataMap;

    /**
     * Recognized value per field (for a table, a list of row maps of values).
     */
    private Map<String, Object> dataDetailMap;

    /**
     * fastjson rebuilds stored results through this constructor and the setters. Removing either
     * breaks reuse of stored JSON.
     */
    public AIRecognizerSuccessInfo() {
    }

    /**
     * The maps are stored as given, so later changes by the caller show here too.
     */
    public AIRecognizerSuccessInfo(String fileName, AITemplate tpl, Map<String, Object> recognitionDataMap,
                                   Map<String, Object> dataDetailMap) {
        this.fileName = fileName;
        this.template = tpl;
        this.recognitionDataMap = recognitionDataMap;
        this.dataDetailMap = dataDetailMap;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public void setTemplate(AITemplate template) {
        this.template = template;
    }

    public Map<String, Object> getRecognitionDataMap() {
        return recognitionDataMap;
    }

    public void setRecognitionDataMap(Map<String, Object> recognitionDataMap) {
        this.recognitionDataMap = recognitionDataMap;
    }

    public Map<String, Object> getDataDetailMap() {
        return dataDetailMap;
    }

    public void setDataDetailMap(Map<String, Object> dataDetailMap) {
        this.dataDetailMap = dataDetailMap;
    }

    @Override
    public String toString() {
        // The data maps and description are left out, so logging never prints recognized values.
        return "AIRecognizerSuccessInfo{fileName='" + fileName + "', template=" + template
            + ", requestId='" + getRequestId() + "', errorCode='" + getErrorCode() + "'}";
    }
}
