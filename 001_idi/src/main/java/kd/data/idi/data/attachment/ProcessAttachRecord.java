/*
 * Serializable record of processed attachment data: a template id, the file's md5 text, the
 * attachment data source and the result string.
 */
package kd.data.idi.data.attachment;

import java.io.Serializable;

/**
 * 附件处理数据存储对象
 */
public class ProcessAttachRecord implements Serializable {

    /**
     * Changing this value makes stored serialized forms of this class unreadable.
     */
    private static final long serialVersionUID = 3267883382779175846L;

    /**
     * 模板id
     */
    private Long templateId;

    /**
     * 影像的md5记录
     */
    private String fileMd5;

    /**
     * 请求影像的附件来源
     */
    private String dataSource;

    /**
     * 结果
     */
    private String result;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public ProcessAttachRecord() {

    }

    /**
     * Stores the values as given; templateId is a boxed Long and may be null, and the three String
     * parameters follow the order fileMd5, dataSource, result.
     */
    public ProcessAttachRecord(Long templateId, String fileMd5, String dataSource, String result) {
        this.templateId = templateId;
        this.fileMd5 = fileMd5;
        this.dataSource = dataSource;
        this.result = result;
    }
}
