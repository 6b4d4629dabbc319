/*
 * Extends the basic recognition settings with what one run over a source bill needs: the
 * attachments to read, the bill's form name and number, the field numbers wanted per LC template,
 * and the result of taking a mutual-exclusion lock. The constructor hands the first six arguments
 * to the parent constructor and stores the other five by reference, with no copying or checks, so
 * the list and map stay shared with the caller.
 */
package kd.data.idi.engine.attachment;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.util.Pair;

/***
 * 智能识别参数封装类
 */
public class AIRecognizerParam extends AIParam {
    private List<Attachment> attachmentList;    //附件列表
    private String billName;                    //来源单据表单名称
    private String billNo;                      //来源单据编号
    private Map<Long, Set<String>> lcTemplateFieldMap;      // lc模版字段映射 key-LCTemplateId  value-字段编号列表
    /**
     * Package-private, unlike the other fields, so code in this package can reach it without the
     * getter; it pairs a Boolean flag with a String message.
     */
    Pair<Boolean, String> lockMessage;          //互斥锁结果

    public AIRecognizerParam(CheckMethodEnum checkMethod, Long validTemplateId, Long customTemplateId, Long recognizerId, Long lcTemplateId, String entityNumber,
                             List<Attachment> attachmentList, String billName, String billNo, Map<Long, Set<String>> lcTemplateFieldMap, Pair<Boolean, String> lockMessage) {
        super(checkMethod, validTemplateId, customTemplateId, recognizerId, lcTemplateId, entityNumber);

        this.attachmentList = attachmentList;
        this.billName = billName;
        this.billNo = billNo;
        this.lcTemplateFieldMap = lcTemplateFieldMap;
        this.lockMessage = lockMessage;
    }

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<Attachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Map<Long, Set<String>> getLcTemplateFieldMap() {
        return lcTemplateFieldMap;
    }

    public void setLcTemplateFieldMap(Map<Long, Set<String>> lcTemplateFieldMap) {
        this.lcTemplateFieldMap = lcTemplateFieldMap;
    }

    public Pair<Boolean, String> getLockMessage() {
        return lockMessage;
    }

    public void setLockMessage(Pair<Boolean, String> lockMessage) {
        this.lockMessage = lockMessage;
    }
}
