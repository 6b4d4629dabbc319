/*
 * Asks the AI service's sensitive-word endpoint which of the given keywords occur in a text. The
 * request is posted as JSON and carries modelId, rebuildModel "false", the text and the keywords,
 * plus the trace, account and tenant IDs added by ServerInfo. An empty response yields an empty
 * list. A reply that cannot be parsed, or that has a non-zero code, raises KDBizException. An
 * IOException is wrapped in KDBizException.
 */
package kd.data.idi.engine.ai.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

public class KeywordDetectImpl implements IKeywordDetect {
    @Override
    public List<String> detect(String text, String modelId, List<String> keywords){
        // getAIHost throws when the host property is not set, so a missing configuration fails
        // here, before any request is built.
        String url = getServiceUrl();
        Map<String, Object> params = new HashMap<>();
        params.put("modelId",modelId);
        params.put("rebuildModel","false");
        params.put("text", text);
        params.put("keywords",keywords);

        //添加AI日志参数
        ServerInfo.addAILogParam(params);

        try {
            String paramJson = IDIJSONUtils.toJsonString(params);
            SchemaExecutorLogger.info("keyword detect params: " + paramJson);
            long start = System.currentTimeMillis();
            // The call is timed, and both the parameters and the raw response are logged for
            // tracing.
            String resp = HttpClientUtils.postAppJson(url , new HashMap<>(), params);
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info(String.format("keyword detect cost time: %sms", end-start));
            SchemaExecutorLogger.info("keyword detect resp: " + resp);
            // A blank response counts as "no keywords found", not as an error.
            if (StringUtils.isEmpty(resp)) {
                return new ArrayList<>(1);
            }

            Result result = IDIJSONUtils.cast(resp, Result.class);
            if (result == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("敏感词检测失败,%s","KeywordDetectImpl_0","data-idi-core"), resp));
            }

            // Any code other than 0 is a failure, and the service's err text goes into the
            // message.
            if (result.getCode() != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("敏感词检测失败,%s","KeywordDetectImpl_0","data-idi-core"), result.err));
            }
            return result.result;
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("敏感词检测遇到问题","KeywordDetectImpl_1","data-idi-core")));
        }
    }

    private String getServiceUrl() {
        return ServerInfo.getAIHost() + "/intelligent_finance/sensitiveword";
    }

    @SuppressWarnings("unused")
    protected static class Result {
        private int code;
        private String err;
        private List<String> result;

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

        public List<String> getResult() {
            return result;
        }

        public void setResult(List<String> result) {
            this.result = result;
        }
    }

}
