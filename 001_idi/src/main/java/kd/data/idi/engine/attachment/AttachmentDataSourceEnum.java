/*
 * Maps each attachment data-source code to a constant, AI for code "0" and LC for "1", and turns a
 * stored code back into a constant by scanning values().
 */
package kd.data.idi.engine.attachment;

/**
 * @description 附件识别数据来源
 */
public enum AttachmentDataSourceEnum {

    AI("0"),        // 智能识别

    LC("1");

    private final String dataSource;

    AttachmentDataSourceEnum(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSource() {
        return this.dataSource;
    }

    /**
     * 根据 dataSource 拿到 AttachmentDataSourceEnum 枚举
     *
     * @param dataSource 数据来源
     * @return result
     */
    public static AttachmentDataSourceEnum convertDataSource(String dataSource) {
        // A null code, or one matching no constant such as "2", yields null rather than an
        // exception.
        if (dataSource != null) {
            for (AttachmentDataSourceEnum sourceEnum : AttachmentDataSourceEnum.values()) {
                if (sourceEnum.getDataSource().equals(dataSource)) {
                    return sourceEnum;
                }
            }
        }
        return null;
    }
}
