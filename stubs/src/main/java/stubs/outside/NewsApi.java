// Stand-in for the outside news and business-information services: articles and companies that a
// test registered, searched by the request's keyWord; a company answers only the catalogs asked.
package stubs.outside;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class NewsApi {

    private static final List<Map<String, String>> ARTICLES = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> COMPANIES = new CopyOnWriteArrayList<>();
    /** Requests answered so far, news and business information together. */
    public static final AtomicInteger CALLS = new AtomicInteger();

    private NewsApi() {
    }

    /** An article (keys title, news_source, publish_time, ...); found when its title holds the keyword. */
    public static void addArticle(Map<String, String> article) {
        ARTICLES.add(article);
    }

    /** A company (Company's field names); found when its companyName holds the keyword. */
    public static void addCompany(Map<String, String> company) {
        COMPANIES.add(company);
    }

    /** Serves the news search and returns its URL. */
    public static String serveNews() {
        return LoopbackServer.serve("/news/search", (query, body) -> {
            String keyword = keyword(body);
            List<Object> found = new ArrayList<>();
            for (Map<String, String> article : ARTICLES) {
                if (article.getOrDefault("title", "").contains(keyword)) {
                    JSONObject hit = new JSONObject();
                    hit.putAll(article);
                    hit.put("keyword", keyword);
                    found.add(hit);
                }
            }
            return answer(found);
        });
    }

    /** Serves the business-information search and returns its URL. */
    public static String serveBusinessInfo() {
        return LoopbackServer.serve("/businfo/search", (query, body) -> {
            String keyword = keyword(body);
            List<String> catalogs = JSON.parseObject(body).getJSONArray("catalog").toJavaList(String.class);
            List<Object> found = new ArrayList<>();
            for (Map<String, String> company : COMPANIES) {
                if (company.getOrDefault("companyName", "").contains(keyword)) {
                    JSONObject hit = new JSONObject();
                    for (String catalog : catalogs) {
                        hit.put(catalog, company.get(catalog));
                    }
                    hit.put("keyWord", keyword);
                    found.add(hit);
                }
            }
            return answer(found);
        });
    }

    private static String keyword(String body) {
        CALLS.incrementAndGet();
        String keyword = JSON.parseObject(body).getString("keyWord");
        if (keyword == null || keyword.isEmpty()) {
            throw new IllegalArgumentException("keyWord is required");
        }
        return keyword;
    }

    private static String answer(List<Object> found) {
        JSONObject answer = new JSONObject();
        answer.put("status", "200");
        answer.put("data", found);
        return answer.toJSONString();
    }
}
