package kd.data.idi.data;

/**
 * One enabled info type of a news config: the type ("news" or "businfo", see NewsType), an
 * optional service url that overrides the "<type>_url" parameter, and for news the item count.
 */
public class NewsInfo {

    private String newsType;

    private String url;

    /**
     * Number of news items shown, as text; only the news type carries it (2 when absent).
     */
    private String newsCount;

    public String getNewsType() {
        return newsType;
    }

    public void setNewsType(String newsType) {
        this.newsType = newsType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returned as stored text, possibly null; the default of 2 and the parsing to a number are
     * left to readers.
     */
    public String getNewsCount() {
        return newsCount;
    }

    public void setNewsCount(String newsCount) {
        this.newsCount = newsCount;
    }
}
