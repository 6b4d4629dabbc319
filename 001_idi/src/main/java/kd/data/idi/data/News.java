/*
 * Plain holder for one news item's title, keyword, link, source, type and two times. It is filled
 * through the setters and read through the getters, with no checks or logic in between.
 */
package kd.data.idi.data;

/**
 * One news item as the news service returns it; all values are kept as text.
 */
public class News {

    private String title;

    private String keyword;

    private String newsUrl;

    private String newsSource;

    private String newsType;

    /**
     * Both times are kept exactly as the service sent them. Nothing here parses or checks them, so
     * a caller that sorts or formats them must handle any text or null itself.
     */
    private String publishTime;

    private String insertTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public String getNewsSource() {
        return newsSource;
    }

    public void setNewsSource(String newsSource) {
        this.newsSource = newsSource;
    }

    public String getNewsType() {
        return newsType;
    }

    public void setNewsType(String newsType) {
        this.newsType = newsType;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = insertTime;
    }
}
