// Stand-in for the courier (Kuaidi100-style) open API as reached through the integration platform
// (ISC): the request arrives as ISC's {paramMap: {url, data, ...}} with a form-encoded data string.
// The token call checks the registered client and the MD5 sign and issues a token; the route query
// checks sign and token (40018 for a token it did not issue) and answers the route a test registered
// for the tracking number (status 401 for an unknown one).
package stubs.outside;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Kuaidi100Api {

    private static final Map<String, String> SECRETS = new ConcurrentHashMap<>();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Map<String, JSONObject> ROUTES = new ConcurrentHashMap<>();
    private static final AtomicInteger ISSUED = new AtomicInteger();

    private Kuaidi100Api() {
    }

    /**
     * Serves the token and route APIs, points the ISC API numbers of the project at them and
     * returns the base URL the API configuration names.
     */
    public static String serve() {
        System.setProperty("isc.api.data-idi-kuaidi100token", LoopbackServer.serve("/open/oauth/token", Kuaidi100Api::token));
        String route = LoopbackServer.serve("/v7/open/api/routeQuery", Kuaidi100Api::route);
        System.setProperty("isc.api.data-idi-kuaidi100", route);
        return route.substring(0, route.indexOf("/v7/"));
    }

    public static void registerClient(String clientId, String secret) {
        SECRETS.put(clientId, secret);
    }

    /** Tokens issued so far. */
    public static int issued() {
        return ISSUED.get();
    }

    /** The route of a tracking number; traces are {time, context} pairs, oldest first. */
    public static void addRoute(String number, String companyCode, String state, String isCheck, String[]... traces) {
        List<JSONObject> data = new ArrayList<>();
        for (String[] trace : traces) {
            JSONObject node = new JSONObject();
            node.put("f_time", trace[0]);
            node.put("context", trace[1]);
            node.put("status", state);
            data.add(0, node);
        }
        JSONObject route = new JSONObject();
        route.put("kuaidi_num", number);
        route.put("company_code", companyCode);
        route.put("state", state);
        route.put("is_check", isCheck);
        route.put("data", data);
        ROUTES.put(number, route);
    }

    private static String token(String query, String body) throws Exception {
        Map<String, String> form = form(body);
        String secret = SECRETS.get(form.get("client_id"));
        if (secret == null || !secret.equals(form.get("client_secret")) || !signed(form, secret)) {
            return answer(401, "client or sign is wrong");
        }
        String token = "token-" + ISSUED.incrementAndGet();
        TOKENS.add(token);
        JSONObject answer = new JSONObject();
        answer.put("access_token", token);
        answer.put("expires_in", 3600);
        return answer.toJSONString();
    }

    private static String route(String query, String body) throws Exception {
        Map<String, String> form = form(body);
        String secret = SECRETS.get(form.get("app_key"));
        if (secret == null || !signed(form, secret)) {
            return answer(401, "client or sign is wrong");
        }
        if (!TOKENS.contains(form.get("access_token"))) {
            return answer(40018, "access token expired");
        }
        JSONObject route = ROUTES.get(JSON.parseObject(form.get("data")).getString("kuaidi_num"));
        if (route == null) {
            return answer(401, "no route");
        }
        JSONObject answer = new JSONObject();
        answer.put("status", 200);
        answer.put("data", new JSONObject(Map.of("last_result", route)));
        return answer.toJSONString();
    }

    /** The form fields of ISC's paramMap.data. */
    private static Map<String, String> form(String body) {
        String data = LoopbackServer.iscParams(body).getString("data");
        Map<String, String> form = new TreeMap<>();
        for (String pair : data.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /** sign = upper-case MD5 of secret + each other field's name and value in name order + secret. */
    private static boolean signed(Map<String, String> form, String secret) throws Exception {
        StringBuilder text = new StringBuilder(secret);
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!"sign".equals(field.getKey())) {
                text.append(field.getKey()).append(field.getValue());
            }
        }
        text.append(secret);
        return LoopbackServer.md5(text.toString()).toUpperCase().equals(form.get("sign"));
    }

    private static String answer(int status, String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", status);
        answer.put("message", message);
        return answer.toJSONString();
    }
}
