/*
 * Serializable record of one raw OCR image recognition: the request number, requesting entity,
 * bill number, attachment data source and the result, all kept as strings.
 */
package kd.data.idi.data.attachment;

import java.io.Serializable;

/**
 * 标准Ocr原始影像识别记录
 */
public class OriginAttachRecord implements Serializable {

    /**
     * Changing this value makes stored serialized forms of this class unreadable.
     */
    private static final long serialVersionUID = -9063366117212235499L;

    /**
     * 请求号
     */
    private String requestNo;

    /**
     * 请求实体
     */
    private String billEntity;

    /**
     * 单据编码
     */
    private String billNumber;

    /**
     * 请求影像的附件来源
     */
    private String dataSource;

    /**
     * 结果
     */
    private String result;

    public String getRequestNo() {
        return requestNo;
    }

    public void setRequestNo(String requestNo) {
        this.requestNo = requestNo;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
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

    public OriginAttachRecord() {

    }

    /**
     * All five parameters are Strings, so passing them in the wrong order compiles and quietly
     * stores values in the wrong fields; the order is requestNo, billEntity, billNumber,
     * dataSource, result.
     */
    public OriginAttachRecord(String requestNo, String billEntity, String billNumber, String dataSource, String result) {
        this.requestNo = requestNo;
        this.billEntity = billEntity;
        this.billNumber = billNumber;
        this.dataSource = dataSource;
        this.result = result;
    }
}
