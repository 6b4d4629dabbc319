// Stand-in for the outside similar-bill detection service (POST <ai host>/repeatexpense): answers the positions in
// "textList" of the texts similar to "text", as {code, err, similarTextSeqs}. Two texts are similar when the Dice
// coefficient of their character pairs (case, blanks and punctuation dropped) is at least 0.6.
package stubs.outside;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class SimilarTextService {

    private static final String PATH = "/repeatexpense";
    private static final double THRESHOLD = 0.6;

    private SimilarTextService() {
    }

    /** Serves the detection and returns the AI service's base URL (without the path). */
    public static String serve() {
        String url = LoopbackServer.serve(PATH, (query, body) -> handle(body));
        return url.substring(0, url.length() - PATH.length());
    }

    private static String handle(String body) {
        JSONObject request = JSON.parseObject(body);
        String text = request.getString("text");
        JSONArray textList = request.getJSONArray("textList");
        JSONObject response = new JSONObject();
        if (text == null || text.trim().isEmpty() || textList == null) {
            response.put("code", 1);
            response.put("err", "text and textList are required");
            return response.toJSONString();
        }
        List<Integer> seqs = new ArrayList<>();
        for (int i = 0; i < textList.size(); i++) {
            if (similarity(text, textList.getString(i)) >= THRESHOLD) {
                seqs.add(i);
            }
        }
        response.put("code", 0);
        response.put("similarTextSeqs", seqs);
        return response.toJSONString();
    }

    private static double similarity(String a, String b) {
        Map<String, Integer> pairsA = pairs(a);
        Map<String, Integer> pairsB = pairs(b);
        int sizeA = pairsA.values().stream().mapToInt(Integer::intValue).sum();
        int sizeB = pairsB.values().stream().mapToInt(Integer::intValue).sum();
        if (sizeA + sizeB == 0) {
            return 0;
        }
        int common = 0;
        for (Map.Entry<String, Integer> e : pairsA.entrySet()) {
            common += Math.min(e.getValue(), pairsB.getOrDefault(e.getKey(), 0));
        }
        return 2.0 * common / (sizeA + sizeB);
    }

    private static Map<String, Integer> pairs(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : (text == null ? "" : text).toLowerCase().toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        Map<String, Integer> pairs = new HashMap<>();
        for (int i = 0; i + 2 <= sb.length() || i == 0 && sb.length() == 1; i++) {
            pairs.merge(sb.substring(i, Math.min(i + 2, sb.length())), 1, Integer::sum);
        }
        return pairs;
    }
}
