/*
 * Builds a news-type check result for the current bill. A keyword is read from a configured bill
 * field. Recent news and company business information for that keyword are then fetched by JSON
 * POST from URLs taken from the check rule or, failing that, from system parameters. execute
 * drives the whole path: it gates on the disclaimer status, resolves one URL per news type,
 * derives a cache key and serves from the "news" cache region when it can. Fresh results are
 * cached only when both lists are non-empty, and the news list is cut to the configured count on
 * every return, cached or not.
 */
package kd.data.idi.engine;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Company;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.News;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsInfo;
import kd.data.idi.data.NewsResult;
import kd.data.idi.data.NewsType;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.show.BusinessCatalogs;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.IDIHttpUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * <pre>
 * 新闻数据获取实现类
 * </pre>
 *
 */
public class NewsExecutor implements DecisionExecutor {

    /**
     * Returns null when the rule has no news config or no news-type entries. When the disclaimer
     * is not confirmed, it returns a warning result with no news data. Otherwise the result's
     * NewsResult holds only the lists whose type resolved to a URL. A blank keyword or a failed
     * HTTP call surfaces as KDBizException.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {

        //免责声明 检查是否存在未确认和安全问题的时候，检查项类型为新闻类的检查项需给出提示替代功能，
        // 并自动关闭面向用户的功能入口，只保留配置入口， 管理员可重新启用后生效
        if(!IDIDisclaimerUtil.disclaimerStatus()){
            DecisionResult decisionResult = new DecisionResult();

            decisionResult.setShowText( ResManager.loadKDString("因为数据安全问题，功能暂时关闭，请联系系统管理员重新启用检查项类型为“新闻类”的检查项，如已启用则需先禁用再启用。", "NewsExecutor_6", "data-idi-core",  new Object[0]));
            // The status string is set exactly as written, and the returned result carries the
            // decision and the text but no NewsResult.
            decisionResult.setStatus("warnning");
            decisionResult.setDecision(decision);
            return decisionResult;
        }


        NewsConfig newsConfig = decision.getNews();
        if (newsConfig == null) {
            SchemaExecutorLogger.info("newsConfig is empty");
            return null;
        }

        // An empty type list is treated like a missing config, so the caller gets no result at all
        // rather than an empty one.
        List<NewsInfo> urlList = newsConfig.getNewsType();
        if (urlList == null || urlList.isEmpty()) {
            return null;
        }

        // A null URL means that type is absent from the rule, so it is neither fetched nor kept
        // from a cached result.
        String newsUrl = findUrlByType(urlList, NewsType.NEWS.getType());
        String companyUrl = findUrlByType(urlList, NewsType.BUSINFO.getType());

        String keyword = getKeyword(context, newsConfig.getFiledName());
        if (StringUtils.isEmpty(keyword)) {
            // 关键词不能为空
            SchemaExecutorLogger.error("keyword is empty");
            throw new KDBizException(ResManager.loadKDString("关键词字段值为空","NewsExecutor_1", "data-idi-core", new Object[0]));
        }
        // The key covers the whole serialized config plus the keyword, so changing any config
        // field or the bill's keyword value selects a different cache entry. The JSON is first
        // reduced to its String.hashCode: a hash of -12345 and keyword "abc" give "-12345abc".
        String keyContent = IDIJSONUtils.toJsonString(newsConfig).hashCode() + keyword;

        // Murmur3 32-bit with seed 0 is deterministic, and toString yields its hex form, so the
        // same config and keyword always map to the same key.
        HashFunction hf = Hashing.murmur3_32(0);
        String cacheKey = hf.hashString(keyContent, Charsets.UTF_8).toString();

        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);

        // 从缓存中获取结果
        String cacheJson = CacheManager.get("news", cacheKey);
        SchemaExecutorLogger.info("news cache:" + cacheJson);
        if (StringUtils.isNotEmpty(cacheJson)) {
            NewsResult newsResult = IDIJSONUtils.cast(cacheJson, NewsResult.class);
            // Entries written by this method hold both lists, because it stores only when both are
            // non-empty. The list for a type no longer configured is therefore dropped here rather
            // than shown.
            if (StringUtils.isEmpty(newsUrl)) {
                newsResult.setNewsList(null);
            }
            if (StringUtils.isEmpty(companyUrl)) {
                newsResult.setCompanyList(null);
            }
            checkNewsList(newsConfig, newsResult);
            decisionResult.setNewsResult(newsResult);
            return decisionResult;
        }

        NewsResult newsResult = new NewsResult();
        if (!StringUtils.isEmpty(newsUrl)) {
            List<News> newsList = getNews(newsUrl, keyword);
            newsResult.setNewsList(newsList);
        }

        if (!StringUtils.isEmpty(companyUrl)) {
            List<Company> companyList = getCompany(companyUrl, keyword, newsConfig.getBusinessCatalogs());
            newsResult.setCompanyList(companyList);
        }


        // Caching needs both lists non-empty, so a rule with only one type configured, or a query
        // that returns nothing, is fetched again on every call.
        if (newsResult.getCompanyList() != null && !newsResult.getCompanyList().isEmpty()
            && newsResult.getNewsList() != null && !newsResult.getNewsList().isEmpty()) {
            CacheManager.put("news", cacheKey, IDIJSONUtils.toJsonString(newsResult));//查询结果数据不能为空
        }
        // Trimming runs after the put, so the cache keeps the full news list and each read cuts it
        // to the current count.
        checkNewsList(newsConfig, newsResult);
        decisionResult.setNewsResult(newsResult);
        return decisionResult;
    }

    //新闻条数按配置截取，默认两条
    private void checkNewsList(NewsConfig newsConfig, NewsResult newsResult) {
        List<News> newsList = newsResult.getNewsList();
        if(newsList==null || newsList.isEmpty()){
            return;
        }
        // The count comes from the first NEWS entry in the rule, or "2" if there is none. A value
        // that is not numeric, or that does not fit in an int, leaves count at 2.
        String countStr = findNewsCountByType(newsConfig.getNewsType(), NewsType.NEWS.getType());
        int count = 2;
        if(StringUtils.isNumericString(countStr)){
            try {
                count = Integer.parseInt(countStr);
            }catch (Throwable throwable){
                //捕获异常，如果解析异常，不处理
            }
        }
        if(newsList.size()>count){
            // subList returns a view of the first count items; with 5 items and a count of "3",
            // the result holds items 0 to 2.
            newsList = newsList.subList(0, count);
        }
        newsResult.setNewsList(newsList);
    }

    /**
     * Uses the same type matching as findUrlByType, but takes the first matching entry's count as
     * is, even if blank. Only the absence of any NEWS entry yields the default "2".
     */
    private String findNewsCountByType(List<NewsInfo> urlList, String newsType) {
        for(NewsInfo e: urlList){
            if(newsType.equals(e.getNewsType())) {
                return e.getNewsCount();
            }
        }
        return "2";
    }

    /**
     * Null or empty field name yields null, which the caller rejects; a list value uses its first
     * element, so a list of DynamicObject gives its first element's "name".
     */
    private String getKeyword(SchemaContext context, String fieldName) {
        if (StringUtils.isEmpty(fieldName)) {
            return null;
        }
        // The keyword comes from the bill being checked, not from the rule, so one rule gives a
        // different keyword and cache key per bill.
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);

        Object fieldValue = ExecutorHelper.getValueAndNameByName(billObj, fieldName, false).getValue();
        if (fieldValue == null) {
            throw new KDBizException(ResManager.loadKDString("关键词字段值为空","NewsExecutor_1", "data-idi-core", new Object[0]));
        }

        if (fieldValue instanceof List) {
            List objs = (List) fieldValue;
            fieldValue = objs.size() > 0 ? objs.get(0) : null;
        }

        if (fieldValue != null) {
            if (fieldValue instanceof DynamicObject) {
                return ((DynamicObject) fieldValue).getString("name");
            } else {
                return fieldValue.toString();
            }
        }
        // Reached only when the value was an empty list or its first element was null.
        throw new KDBizException(ResManager.loadKDString("关键词字段值为空","NewsExecutor_1", "data-idi-core", new Object[0]));
    }

    // 优先获取检查规则中配置的url，如果没有配，则获取系统参数中配置的url
    private String findUrlByType(List<NewsInfo> urlList, String newsType) {
        // Among entries of the requested type, the first non-empty URL wins. For entries [NEWS
        // with an empty url, NEWS with url A, NEWS with url B], the result is A.
        boolean hasConfig = false; //代表有规则中配了新闻信息
        String matchUrl = null;
        for(NewsInfo e: urlList){
            if(newsType.equals(e.getNewsType())) {
                hasConfig = true;
                if(StringUtils.isNotEmpty(e.getUrl()) && StringUtils.isEmpty(matchUrl)) {
                    matchUrl = e.getUrl();
                }
            }
        }

        if(hasConfig){
            if(StringUtils.isEmpty(matchUrl)){
                // The type is configured but has no URL, so the system parameter named type +
                // "_url" is used. It may still be null, in which case execute skips that type.
                matchUrl = ParamFactory.getString(newsType + "_url");
            }
            return matchUrl;
        }else
            return null;
    }

    /**
     * Posts keyWord, two fixed filter lists and the tenant fields as JSON, then maps the
     * response's data array to News objects. It returns null on an empty response and an empty
     * list when data is absent; neither leads to caching in execute.
     */
    private List<News> getNews(String url, String keyword) {
        Map<String, Object> params = new HashMap<>();
        params.put("keyWord", keyword);
        params.put("cls.label", Arrays.asList(0, 1));
        params.put("sa", Arrays.asList(0, 1, 2));

        putTenantInfo(params);

        try {
            String paramJson = IDIJSONUtils.toJsonString(params);
            SchemaExecutorLogger.info("getNews params: " + paramJson);
            long start = System.currentTimeMillis();
            int timeOut = ParamFactory.getTimeOut();
            int readOut = ParamFactory.getReadTimeOut();
            // The connect timeout defaults to 5000 ms and the read timeout to 180000 ms unless
            // idi_param_config overrides them. The body is serialized separately with fastjson
            // from the copy that is logged.
            String resp = IDIHttpUtils.sendHttpRequestByPost(url, JSONObject.toJSONString(params), timeOut, readOut);
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info(String.format("getNews takes time: %sms", (end - start)));
            SchemaExecutorLogger.info("getNews resp: " + resp);

            if (StringUtils.isEmpty(resp)) {
                return null;
            }

            NewsQueryResult newsQueryResult = IDIJSONUtils.cast(resp, NewsQueryResult.class);
            // The parse of resp sits inside the try, so malformed JSON is reported through the
            // same KDBizException as a network failure.
            return newsQueryResult == null ? null : toNews(newsQueryResult.getData());
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("新闻查询异常","NewsExecutor_3", "data-idi-core", new Object[0])));
        }
    }

    /**
     * Requests company information for the keyword, limited to the given catalogs. The response's
     * data array is deserialized straight into Company objects.
     */
    private List<Company> getCompany(String url, String keyword, List<String> businessCatalogs) {
        Map<String, Object> params = new HashMap<>();
        params.put("keyWord", keyword);//查询关键词
        // With no catalogs configured, only "state" is requested. The replacement list is local,
        // and the loop below only reads, so the config's own list is not changed.
        if (businessCatalogs == null || businessCatalogs.isEmpty()) {
            businessCatalogs = new ArrayList<>();
            businessCatalogs.add("state");
        }
        // The capacity leaves room for the one extra entry added below. For ["state"], the body
        // sends the converted name of "state" followed by "companyName", unless the conversion
        // already yields "companyName", in which case it is not added twice.
        List<String> newBusinessCatalogs = new ArrayList<>(businessCatalogs.size() + 1);
        for(String catalog: businessCatalogs) {
            newBusinessCatalogs.add(BusinessCatalogs.newsCatalogChange(catalog));
        }
        if(!newBusinessCatalogs.contains("companyName")){
           newBusinessCatalogs.add("companyName");
        }
        params.put("catalog", newBusinessCatalogs);

        putTenantInfo(params);

        try {
            String paramJson = IDIJSONUtils.toJsonString(params);
            SchemaExecutorLogger.info("getCompany params: " + paramJson);
            long start = System.currentTimeMillis();
            int timeOut = ParamFactory.getTimeOut();
            int readOut = ParamFactory.getReadTimeOut();
            String resp = IDIHttpUtils.sendHttpRequestByPost(url, JSONObject.toJSONString(params), timeOut, readOut);
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info(String.format("getCompany takes time: %sms", (end - start)));

            SchemaExecutorLogger.info("getCompany resp: " + resp);

            if (StringUtils.isEmpty(resp)) {
                return null;
            }

            CompanyQueryResult queryResult = IDIJSONUtils.cast(resp, CompanyQueryResult.class);
            return queryResult == null ? null : queryResult.getData();
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("工商信息查询异常","NewsExecutor_5", "data-idi-core", new Object[0])));
        }
    }

    /**
     * Every request carries the tenant id as client_company_id. It also carries
     * client_company_name, which is the tenant's name or, when no tenant record is found, the id
     * again.
     */
    private void putTenantInfo(Map<String, Object> params) {
        RequestContext rc = RequestContext.get();
        params.put("client_company_id", rc.getTenantId());
        TenantInfo tenantInfo = AccountUtils.getTenantByid(rc.getTenantId());
        if (tenantInfo != null) {
            params.put("client_company_name", tenantInfo.getName());
        }else{
            params.put("client_company_name", rc.getTenantId());
        }
    }

    /**
     * Copies seven snake_case keys into News fields, and a key missing from an item leaves that
     * field null. A null data array becomes an empty list, not null.
     */
    private List<News> toNews(List<Map<String, String>> data) {
        if (data == null) {
            return new ArrayList<>();
        }
        List<News> newsList = new ArrayList<>(data.size());
        for (Map<String, String> map : data) {
            News news = new News();
            news.setTitle(map.get("title"));
            news.setKeyword(map.get("keyword"));
            news.setNewsUrl(map.get("news_url"));
            news.setNewsSource(map.get("news_source"));

            news.setNewsType(map.get("news_type"));
            news.setPublishTime(map.get("publish_time"));
            news.setInsertTime(map.get("insert_time"));
            newsList.add(news);
        }

        return newsList;
    }

    /**
     * Shape of the news response. data is a list of string maps that toNews converts, and the
     * executor reads only data.
     */
    protected static class NewsQueryResult {
        private List<Map<String, String>> data;
        private String status;

        public List<Map<String, String>> getData() {
            return data;
        }

        public void setData(List<Map<String, String>> data) {
            this.data = data;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Shape of the company response, whose data array deserializes directly into Company objects.
     */
    protected static class CompanyQueryResult {
        private List<Company> data;
        private String status;

        public List<Company> getData() {
            return data;
        }

        public void setData(List<Company> data) {
            this.data = data;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
