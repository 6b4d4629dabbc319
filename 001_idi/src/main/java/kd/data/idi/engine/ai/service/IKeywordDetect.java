package kd.data.idi.engine.ai.service;

import java.util.List;

/**
 * 关键字/敏感词识别
 */
public interface IKeywordDetect {

    /**
     * Each call returns a new instance.
     */
    static IKeywordDetect getInstance(){
        return new KeywordDetectImpl();
    }
    /**
     * 敏感词识别，返回text中包含的keywords
     * @param modelId 关键词库的模型id
     * @param text 要识别的文本
     * @param keywords 关键词
     * @return text中包含的关键词
     */
    List<String> detect(String text, String modelId,List<String> keywords);
}
