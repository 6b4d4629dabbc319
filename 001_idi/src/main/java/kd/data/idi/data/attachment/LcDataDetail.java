/*
 * Carries the data for one file in an LC processing result: the custom and imported file names, an
 * image id, an invoice id, a voucher code and the list of barcode field entries.
 */
package kd.data.idi.data.attachment;

import java.io.Serializable;
import java.util.List;

/**
 * Serializing an instance also serializes detailList and its LcField elements, so they must be
 * serializable at the time the object is written.
 */
public class LcDataDetail implements Serializable {

    /**
     * Keep this value when fields change compatibly; a different value makes Java reject streams
     * written with the old one.
     */
    private static final long serialVersionUID = -1074009778932100768L;

    /**
     * 自定义文件名
     */
    private String fileKey;

    /**
     * 用户导入文件名
     */
    private String fileSourceKey;

    /**
     * 影像ID
     */
    private String imageId;

    /**
     * 票据ID
     */
    private String invoiceId;

    /**
     * 凭证单据号
     */
    private String voucherCode;

    /**
     * 条码信息
     */
    private List<LcField> detailList;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getFileSourceKey() {
        return fileSourceKey;
    }

    public void setFileSourceKey(String fileSourceKey) {
        this.fileSourceKey = fileSourceKey;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public List<LcField> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<LcField> detailList) {
        this.detailList = detailList;
    }
    public LcDataDetail() {

    }
    /**
     * Stores all six values as given; the list is kept by reference, so later changes to it show
     * through getDetailList.
     */
    public LcDataDetail(String fileKey, String fileSourceKey, String imageId, String invoiceId, String voucherCode,
        List<LcField> detailList) {
        this.fileKey = fileKey;
        this.fileSourceKey = fileSourceKey;
        this.imageId = imageId;
        this.invoiceId = invoiceId;
        this.voucherCode = voucherCode;
        this.detailList = detailList;
    }
}
