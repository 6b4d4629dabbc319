package kd.data.idi.data;

import java.util.List;

/**
 * Result of a news decision: the news items and the matching companies. Either list is null when
 * its type is not enabled. Cached as JSON, so it round-trips through fastjson.
 */
public class NewsResult {

    /**
     * Null marks the news type as not enabled, so check for null before reading.
     */
    private List<News> newsList;

    private List<Company> companyList;

    public List<News> getNewsList() {
        return newsList;
    }

    public void setNewsList(List<News> newsList) {
        this.newsList = newsList;
    }

    public List<Company> getCompanyList() {
        return companyList;
    }

    public void setCompanyList(List<Company> companyList) {
        this.companyList = companyList;
    }
}
