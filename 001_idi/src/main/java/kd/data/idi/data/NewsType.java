package kd.data.idi.data;

/**
 * 资讯类型：新闻、工商信息。The type code matches NewsInfo.newsType and the "<type>_url" parameter.
 */
public enum NewsType {
    NEWS("news"),
    BUSINFO("businfo");

    private final String type;

    NewsType(String type) {
        this.type = type;
    }

    /**
     * The lowercase code, not the enum constant name; compare NewsInfo values with this.
     */
    public String getType() {
        return type;
    }
}
