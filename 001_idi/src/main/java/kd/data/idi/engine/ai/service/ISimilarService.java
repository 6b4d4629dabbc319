package kd.data.idi.engine.ai.service;

import java.util.List;

public interface ISimilarService {

    /**
     * 判断两个字符串的相似度，返回textList中相似的字符串的序号
     * @param text 文本字符串
     * @param textList 待比较的文本列表
     * @return textList中相似字符串的序号
     */
    List<Integer> textSimilar(String text, List<String> textList);

    /**
     * Each call returns a new instance.
     */
    static ISimilarService getInstance(){
        return new SimilarServiceImpl();
    }
}
