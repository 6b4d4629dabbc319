// Stand-in for the outside invoice pool that the project calls through the ISC connectors data-idi-invoicetoken
// and data-idi-invoice (the request's paramMap holds the pool's url and the JSON data): a token goes to a client
// whose sign is the MD5 of its id, its registered secret and the timestamp; an expense query with a token given
// answers the invoices a test registered for that expense id.
package stubs.outside;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class InvoicePool {

    private static final Map<String, String> SECRETS = new ConcurrentHashMap<>();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Map<String, List<JSONObject>> INVOICES = new ConcurrentHashMap<>();

    private InvoicePool() {
    }

    public static void addClient(String clientId, String secret) {
        SECRETS.put(clientId, secret);
    }

    /** An invoice (the pool's field names: invoiceNo, invoiceType, totalAmount, items, ...) of the expense. */
    public static void addInvoice(String expenseId, Map<String, Object> invoice) {
        INVOICES.computeIfAbsent(expenseId, k -> new CopyOnWriteArrayList<>()).add(new JSONObject(invoice));
    }

    /** Serves the token service and returns its URL. */
    public static String serveToken() {
        return LoopbackServer.serve("/invoicepool/token", (query, body) -> {
            JSONObject data = JSON.parseObject(LoopbackServer.iscParams(body).getString("data"));
            String clientId = data.getString("client_id");
            String secret = SECRETS.get(clientId);
            JSONObject answer = new JSONObject();
            String sign = secret == null ? null : LoopbackServer.md5(clientId + secret + data.getString("timestamp"));
            if (sign == null || !sign.equalsIgnoreCase(data.getString("sign"))) {
                answer.put("errcode", "1001");
                answer.put("description", "bad client or sign");
            } else {
                String token = UUID.randomUUID().toString();
                TOKENS.add(token);
                answer.put("errcode", "0000");
                answer.put("access_token", token);
            }
            return answer.toJSONString();
        });
    }

    /** Serves the expense query and returns its URL. */
    public static String serveQuery() {
        return LoopbackServer.serve("/invoicepool/query", (query, body) -> {
            JSONObject paramMap = LoopbackServer.iscParams(body);
            String url = paramMap.getString("url");
            String token = url.substring(url.indexOf("access_token=") + "access_token=".length());
            JSONObject answer = new JSONObject();
            if (!TOKENS.contains(token)) {
                answer.put("errcode", "1002");
                answer.put("description", "token invalid");
                return answer.toJSONString();
            }
            String expenseId = JSON.parseObject(paramMap.getString("data")).getString("expenseId");
            JSONObject data = new JSONObject();
            data.put("invoice", INVOICES.getOrDefault(expenseId, List.of()));
            answer.put("errcode", "0000");
            answer.put("data", data);
            return answer.toJSONString();
        });
    }
}
