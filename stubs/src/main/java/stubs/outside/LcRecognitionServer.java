// Stand-in for the LC (令才) attachment recognition service, reached through the integration
// platform's API "data-idi-lc": it checks the request's MD5 sign against the merchant a test
// registered, decrypts each attachment with the merchant's SM4 file secret, reads it as "key: value"
// lines (a trailing "| 0.4" is the value's confidence, 1 otherwise), takes for each file the requested
// template that finds the most of its requested fields, answers at once, and a second later posts the
// recognition to the request's callback address.
package stubs.outside;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.mservice.CvpFiles;
import kd.bos.util.HttpClientUtils;

public final class LcRecognitionServer {

    /** merchant code -> {merchant secret, file secret}. */
    private static final Map<String, String[]> MERCHANTS = new ConcurrentHashMap<>();

    private LcRecognitionServer() {
    }

    /** Registers the merchant and returns the service's URL. */
    public static String register(String merchantCode, String merchantSecret, String fileSecret) {
        MERCHANTS.put(merchantCode, new String[] {merchantSecret, fileSecret});
        return LoopbackServer.serve("/lc/ifs/audit/notify", LcRecognitionServer::handle);
    }

    private static String handle(String query, String body) throws Exception {
        JSONObject request = JSON.parseObject(LoopbackServer.iscParams(body).getString("data"));
        JSONObject head = request.getJSONObject("requestHead");
        String[] merchant = MERCHANTS.get(head.getString("merchantCode"));
        String signed = "merchantCode=" + head.getString("merchantCode") + "&merchantSecret=" + (merchant == null ? "" : merchant[0])
            + "&projectCode=" + head.getString("projectCode") + "&requestNo=" + head.getString("requestNo")
            + "&timestamp=" + head.getString("timestamp");
        if (merchant == null || !LoopbackServer.md5(signed).equals(head.getString("sign"))) {
            return "{\"errorCode\":\"401\",\"errorMsg\":\"sign check failed\"}";
        }
        JSONObject requestBody = request.getJSONObject("requestBody");
        JSONObject templates = requestBody.getJSONObject("zmcFilterCondition");
        JSONArray others = new JSONArray();
        for (Object item : requestBody.getJSONArray("attachmentInfo")) {
            JSONObject attachment = (JSONObject) item;
            byte[] file = Base64.getDecoder().decode(decrypt(attachment.getString("attachmentUrl"), merchant[1]));
            JSONObject recognised = new JSONObject();
            recognised.put("fileSourceKey", attachment.getString("fileOnlySign"));
            recognised.put("voucherCode", "");
            recognised.put("detail", new JSONObject());
            for (String template : templates.keySet()) {
                Map<String, Object>[] found = CvpFiles.recognise(file, templates.getJSONArray(template).toJavaList(String.class));
                JSONObject detail = new JSONObject();
                found[0].forEach((key, value) -> detail.put(key, Map.of("value", value, "confidence", found[1].get(key))));
                if (!detail.isEmpty() && detail.size() > recognised.getJSONObject("detail").size()) {
                    recognised.put("voucherCode", template);
                    recognised.put("detail", detail);
                }
            }
            others.add(recognised);
        }
        JSONObject data = new JSONObject();
        data.put("invoices", new JSONArray());
        data.put("others", others);
        JSONObject callback = new JSONObject();
        callback.put("requestNo", head.getString("requestNo"));
        callback.put("result", "PASS");
        callback.put("data", data);
        Thread post = new Thread(() -> {
            try {
                // recognising takes a while: the caller has marked its request as waiting by then
                Thread.sleep(1000);
                HttpClientUtils.postAppJson(requestBody.getString("callback"), null, callback);
            } catch (Exception e) {
                // no recognition arrives: the waiting check times out
            }
        });
        post.setDaemon(true);
        post.start();
        return "{\"errorCode\":\"200\",\"errorMsg\":\"accepted\"}";
    }

    /** SM4/ECB/PKCS5Padding with a key of 32 hex characters or 16 bytes, as the caller encrypts. */
    private static byte[] decrypt(String base64, String key) throws Exception {
        byte[] keyBytes = key.matches("[0-9a-fA-F]{32}") ? HexFormat.of().parseHex(key) : key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", new BouncyCastleProvider());
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "SM4"));
        return cipher.doFinal(Base64.getDecoder().decode(base64));
    }
}
