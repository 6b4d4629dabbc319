/*
 * Asks the AI service's repeatexpense endpoint which entries of textList are similar to text. The
 * text, the list and the request-context IDs from ServerInfo are posted as JSON. The reply is
 * parsed into SimilarTextResult, and its similarTextSeqs are returned. A non-zero code raises
 * KDBizException with the service's err text, and an IOException is wrapped in KDBizException.
 */
package kd.data.idi.engine.ai.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

public class SimilarServiceImpl implements ISimilarService {
    @Override
    public List<Integer> textSimilar(String text, List<String> textList) {
        // This resolves the host first, so a missing host setting throws before any parameters are
        // built.
        final String url = getServiceUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("text", text);
        params.put("textList", textList);

        //添加AI日志参数
        ServerInfo.addAILogParam(params);

        try {
            String paramJson = IDIJSONUtils.toJsonString(params);
            SchemaExecutorLogger.info("textSimilar params: " + paramJson);
            long start = System.currentTimeMillis();
            String resp = HttpClientUtils.postAppJson(url + "", new HashMap<>(), params);
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info(String.format("textSimilar takes time: %sms", end-start));
            SchemaExecutorLogger.info("textSimilar resp: " + resp);

            SimilarTextResult result = IDIJSONUtils.cast(resp, SimilarTextResult.class);
            // Code 0 is success. Any other code is turned into a business exception that carries
            // the err field.
            if (result.getCode() != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("文本相似计算失败,%s","SimilarServiceImpl_0","data-idi-core"), result.err));
            }

            // These are sequence numbers that point back into textList as sent, not the similar
            // texts themselves.
            return result.getSimilarTextSeqs();
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("文本相似计算遇到问题","SimilarServiceImpl_1","data-idi-core")));
        }
    }

    private String getServiceUrl() {
        return ServerInfo.getAIHost() + "/repeatexpense";
    }

    @SuppressWarnings("unused")
    protected static class SimilarTextResult {
        private int code;
        private String err;
        private List<Integer> similarTextSeqs;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getErr() {
            return err;
        }

        public void setErr(String err) {
            this.err = err;
        }

        public List<Integer> getSimilarTextSeqs() {
            return similarTextSeqs;
        }

        public void setSimilarTextSeqs(List<Integer> similarTextSeqs) {
            this.similarTextSeqs = similarTextSeqs;
        }
    }

}
