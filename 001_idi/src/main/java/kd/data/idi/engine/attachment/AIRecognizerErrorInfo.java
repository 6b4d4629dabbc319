/*
 * Describes one failed recognition: the file name and, where the request needed one, the template,
 * next to the request id, error code and description inherited from the base result.
 */
package kd.data.idi.engine.attachment;

/**
 * 自定义识别失败的结果对象
 */
public class AIRecognizerErrorInfo extends AIRecognizerResultBase {
    private String fileName;       //发票文件名称
    private AITemplate template;   //接口识别所需模板，可能为空

    public AIRecognizerErrorInfo() {
    }

    public AIRecognizerErrorInfo(String fileName) {
        this.fileName = fileName;
    }

    public AIRecognizerErrorInfo(String fileName, AITemplate tpl) {
        this.fileName = fileName;
        this.template = tpl;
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

    @Override
    public String toString() {
        // Builds a debug string from this object's own fields plus the inherited request id, error
        // code and description, read through their getters.
        return "AIRecognizerErrorInfo{" +
                "fileName='" + fileName + '\'' +
                ", template=" + template +
                '\'' + ", requestId='" + getRequestId() + '\'' +
                ", errorCode='" + getErrorCode() + '\'' +
                ", description='" + getDescription() + '\'' +
                '}';
    }
}
