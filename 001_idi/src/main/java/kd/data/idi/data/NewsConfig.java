package kd.data.idi.data;

import java.util.List;
import java.util.Set;

import kd.bos.util.StringUtils;

/**
 * 新闻类检查项配置：关键词字段、启用的资讯类型（新闻 / 工商信息）及工商信息目录
 */
public class NewsConfig {

    /**
     * Source bill the config was made for.
     */
    private String entityNumber;

    /**
     * Field whose value (or, for base data, its name) is the search keyword. The misspelt name is
     * kept because saved configs use it.
     */
    private String filedName;

    /**
     * Enabled info types in display order, news first; each may carry its own url and count.
     */
    private List<NewsInfo> newsType;

    /**
     * Business-info catalog keywords (BusinessCatalogs keywords); empty means "state" only.
     */
    private List<String> businessCatalogs;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public List<NewsInfo> getNewsType() {
        return newsType;
    }

    public void setNewsType(List<NewsInfo> newsType) {
        this.newsType = newsType;
    }

    /**
     * Returned as stored, null included. The rule that empty means state only is for readers to
     * apply.
     */
    public List<String> getBusinessCatalogs() {
        return businessCatalogs;
    }

    public void setBusinessCatalogs(List<String> businessCatalogs) {
        this.businessCatalogs = businessCatalogs;
    }

    /**
     * Adds the keyword field only when set; billType is unused.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        // A null or empty field name adds nothing, so a config without a keyword field contributes
        // no variable to load.
        if (StringUtils.isNotEmpty(filedName)) {
            varSet.add(filedName);
        }
    }
}
