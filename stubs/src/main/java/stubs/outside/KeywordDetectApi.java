// Stand-in for the outside AI keyword (sensitive word) detection service: answers which of the
// request's keywords occur in its text; a request without a model id is refused with a non-zero code.
package stubs.outside;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class KeywordDetectApi {

    private static final String PATH = "/intelligent_finance/sensitiveword";

    private KeywordDetectApi() {
    }

    /** Serves the detection and returns the AI service's base URL (without the path). */
    public static String serve() {
        String url = LoopbackServer.serve(PATH, (query, body) -> {
            JSONObject request = JSON.parseObject(body);
            JSONObject answer = new JSONObject();
            String modelId = request.getString("modelId");
            if (modelId == null || modelId.isEmpty()) {
                answer.put("code", 1);
                answer.put("err", "modelId is required");
                return answer.toJSONString();
            }
            String text = request.getString("text");
            List<String> found = new ArrayList<>();
            for (String keyword : request.getJSONArray("keywords").toJavaList(String.class)) {
                if (text != null && text.contains(keyword)) {
                    found.add(keyword);
                }
            }
            answer.put("code", 0);
            answer.put("result", found);
            return answer.toJSONString();
        });
        return url.substring(0, url.length() - PATH.length());
    }
}
