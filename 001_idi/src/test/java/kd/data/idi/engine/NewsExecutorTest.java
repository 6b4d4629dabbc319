/*
 * Runs news decisions for a bill whose supplier name serves as the search keyword, against the
 * news and business-information services registered in setup. The news address comes with each
 * rule, and the business-information address comes from the businfo_url parameter. Results appear
 * only after IDIDisclaimerUtil.acceptDisclaimer, and a repeat run with the same config and keyword
 * makes no new service call. NewsApi.CALLS counts requests, which is how the tests observe the
 * caching.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.param;
import static kd.data.idi.TestBills.runOne;
import static kd.data.idi.TestBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.TestBills;
import kd.data.idi.data.Company;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsInfo;
import kd.data.idi.data.NewsResult;
import kd.data.idi.data.NewsType;
import kd.data.idi.util.IDIDisclaimerUtil;
import stubs.outside.LoopbackServer;
import stubs.outside.NewsApi;

/**
 * News and business information of the bill's supplier, fetched from the outside services behind
 * the disclaimer gate.
 */
class NewsExecutorTest {
    private static final String BILL = "idi_t_newsbill";

    @BeforeAll
    static void declareBillTypeAndServices() {
        TestBills.declare(BILL, "billno:text", "supplier:basedata=idi_t_newssupplier");
        // Three Acme Steel articles and one other. The news count of 2 keeps only the first two
        // matches.
        NewsApi.addArticle(Map.of("title", "Acme Steel wins award", "news_source", "daily", "publish_time", "2024-01-02"));
        NewsApi.addArticle(Map.of("title", "Acme Steel sued", "news_source", "courier"));
        NewsApi.addArticle(Map.of("title", "Acme Steel expands", "news_source", "weekly"));
        NewsApi.addArticle(Map.of("title", "Other Corp news", "news_source", "daily"));
        NewsApi.addCompany(Map.of("companyName", "Acme Steel Ltd", "state", "active", "registedMoney", "5000000",
            "legalPerson", "Li"));
        // Business information is looked up through this parameter, not through the rule.
        param("businfo_url", NewsApi.serveBusinessInfo());
    }

    private static Long bill(String supplierName) {
        DynamicObject bill = create(BILL);
        bill.set("billno", "N-" + supplierName);
        // A null name leaves the bill without a supplier, which gives an empty keyword.
        if (supplierName != null) {
            DynamicObject supplier = create("idi_t_newssupplier");
            supplier.set("name", supplierName);
            save(supplier);
            bill.set("supplier", supplier);
        }
        return save(bill);
    }

    /** News (url in the rule, two items) and business information (url from the parameters). */
    private static Decision newsDecision(String newsUrl) {
        NewsInfo news = new NewsInfo();
        news.setNewsType(NewsType.NEWS.getType());
        news.setUrl(newsUrl);
        // The count is text; at most two news items come back.
        news.setNewsCount("2");
        NewsInfo businfo = new NewsInfo();
        businfo.setNewsType(NewsType.BUSINFO.getType());
        NewsConfig config = new NewsConfig();
        // The bill field whose name becomes the keyword.
        config.setFiledName("supplier");
        config.setNewsType(Arrays.asList(news, businfo));
        // Only these catalogs are copied to a company, so legalPerson stays null.
        config.setBusinessCatalogs(Arrays.asList("state", "registed_money"));
        Decision decision = decision("news", MatchType.NEWS.getType(), 10);
        decision.setNews(config);
        return decision;
    }

    @Test
    void fetchesNewsAndCompaniesOnceTheDisclaimerIsAccepted() {
        Long billId = bill("Acme Steel");
        Decision decision = newsDecision(NewsApi.serveNews());
        // closed while the disclaimer is not accepted, and while a security issue is flagged
        param(IDIDisclaimerUtil.PARAM_DISCLAIMER, "false");
        DecisionResult closed = runOne(decision, BILL, billId);
        // When the disclaimer is not accepted, the result has warnning status and no news result.
        assertEquals("warnning", closed.getStatus());
        assertNull(closed.getNewsResult());
        param(IDIDisclaimerUtil.PARAM_DISCLAIMER, "true");
        param(IDIDisclaimerUtil.PARAM_DISCLAIMER_SECURITY, "true");
        // The accepted parameter alone is not enough while the security flag is true.
        assertNull(runOne(decision, BILL, billId).getNewsResult());

        // After acceptDisclaimer the fetch runs, even though the security parameter set above is
        // still true.
        IDIDisclaimerUtil.acceptDisclaimer();
        int calls = NewsApi.CALLS.get();
        NewsResult result = runOne(decision, BILL, billId).getNewsResult();
        // One call to each of the two services.
        assertEquals(calls + 2, NewsApi.CALLS.get());
        assertEquals(2, result.getNewsList().size());
        assertEquals("Acme Steel wins award", result.getNewsList().get(0).getTitle());
        // Each article carries the keyword it was found with: the supplier name.
        assertEquals("Acme Steel", result.getNewsList().get(0).getKeyword());
        List<Company> companies = result.getCompanyList();
        assertEquals(1, companies.size());
        assertEquals("active", companies.get(0).getState());
        assertEquals("5000000", companies.get(0).getRegistedMoney());
        assertNull(companies.get(0).getLegalPerson());

        // the same config and keyword again: served from the cache, which keeps all three articles
        assertEquals(2, runOne(decision, BILL, billId).getNewsResult().getNewsList().size());
        assertEquals(calls + 2, NewsApi.CALLS.get());
    }

    @Test
    void aFailingServiceOrAnEmptyKeywordFailsTheDecision() {
        IDIDisclaimerUtil.acceptDisclaimer();
        // Every request to this path throws, so the news lookup fails.
        String failing = LoopbackServer.serve("/news/failing", (query, body) -> {
            throw new IllegalStateException("down");
        });
        DecisionResult failed = runOne(newsDecision(failing), BILL, bill("Acme Steel"));
        assertEquals("none", failed.getStatus());
        assertEquals("news:新闻查询异常", failed.getShowText());

        // With no supplier, the empty-keyword text is given rather than the service-error text,
        // although the address still points at the failing path.
        assertEquals("news:关键词字段值为空", runOne(newsDecision(failing), BILL, bill(null)).getShowText());
    }
}
