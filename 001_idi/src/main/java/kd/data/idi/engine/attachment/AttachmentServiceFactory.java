/*
 * Returns the recognition service for a check method: LC gets a new LCAttachmentServiceImpl and
 * every other method a new AIAttachmentServiceImpl, unless a test service is set, which then
 * overrides all.
 */
package kd.data.idi.engine.attachment;

import kd.data.idi.data.attachment.CheckMethodEnum;

/**
 * @description 附件识别Service工厂类
 */
public class AttachmentServiceFactory {

    private static IAttachmentService testAttachmentService = null;

    /**
     * 获取识别服务实例
     */
    public static synchronized IAttachmentService getServiceInstance(CheckMethodEnum checkMethod) {

        if (testAttachmentService != null) {
            return testAttachmentService;
        }

        // A null checkMethod throws NullPointerException here, so it must be non-null unless a
        // test service is set.
        switch (checkMethod) {
            case LC:
                return new LCAttachmentServiceImpl();
            default:
                return new AIAttachmentServiceImpl();
        }
    }

    public static synchronized void setTestAttachmentService(IAttachmentService attachmentService) {
        AttachmentServiceFactory.testAttachmentService = attachmentService;
    }
}
