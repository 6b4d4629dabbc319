/*
 * Defines an attachment service whose recognition result type is T: implementations supply
 * template field lookup and recognition, and a default method lists a bill's attachments.
 * queryAttachmentInfo takes the first attachment panel of the bill and wraps each attachment in it
 * as an Attachment with its MD5 computed.
 */
package kd.data.idi.engine.attachment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件服务类
 */
public interface IAttachmentService<T> {
    /**
     * 查询模板字段
     *
     * @param aiParam 模板参数
     * @return 模板字段集合
     */
    List<AttachmentField> queryTemplateField(AIParam aiParam);

    /**
     * 查询单据附件列表
     *
     * @param billId 单据id
     * @param billType 单据实体
     * @param decrypt 是否解密
     * @return 附件集合
     */
    default List<Attachment> queryAttachmentInfo(Long billId, String billType, boolean decrypt) {
        List<Attachment> list = new ArrayList<>(10);
        // 单据的附件面板
        Map<String, String> panelAttachmentMap = AttachmentServiceHelper.getAttachmentsForApi(billType, String.valueOf(billId));
        boolean isEmpty = (panelAttachmentMap == null || panelAttachmentMap.isEmpty());
        // A bill with no attachment panels gives an empty list, never null.
        if (isEmpty) {
            return list;
        }
        // 1. 单据默认附件
        Set<Map.Entry<String, String>> panelAttachmentSet = panelAttachmentMap.entrySet();
        // Only the first panel entry is used; with several panels, which one comes first depends
        // on the map's iteration order.
        Map.Entry<String, String> entry = panelAttachmentSet.iterator().next();
        String panelKey = entry.getKey();
        // 单据已存在的附件
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(billType, String.valueOf(billId), panelKey,decrypt);
        for (Map<String, Object> attachment : attachments) {
            String filePath = null;
            // When attachments are not decrypted, the local file path is read from the url
            // starting six characters past the start of "path=" and URL-decoded as UTF-8;
            // otherwise filePath stays null.
            if(!decrypt) {
                String url = (String) attachment.get("url");
                String path = url.substring(url.indexOf("path=")+6);
                try {
                    filePath = URLDecoder.decode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                }
            }
            Attachment attachmentInfo = new Attachment((String) attachment.get("uid"), (String) attachment.get("url"),
                    (String) attachment.get("type"), (String) attachment.get("name"), (Long) attachment.get("size"), filePath);
            // 设置文件MD5值
            attachmentInfo.buildFileMD5();
            list.add(attachmentInfo);
        }
        return list;
    }


    /**
     * 识别
     *
     * @param aiRecognizerParam 识别参数
     * @return 识别结果
     */
    T recognizer(AIRecognizerParam aiRecognizerParam);
}
