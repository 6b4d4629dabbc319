/*
 * Collects the outcome of recognizing several attachments as two lists, successes and failures,
 * which start out null and are created with initial capacity 10 on the first add. addInfo takes
 * any result object and routes it: a success or error item goes to its own list, and any other
 * result is treated as a whole AIRecognizerResult whose two lists are appended, so partial results
 * from several calls merge into one.
 */
package kd.data.idi.engine.attachment;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.CollectionUtils;

/**
 * @description 智能发票识别返回结果封装类
 */
public class AIRecognizerResult extends AIRecognizerResultBase {
    private static final long serialVersionUID = 7200343686342570647L;

    private List<AIRecognizerSuccessInfo> detailDatas;  //成功集合
    private List<AIRecognizerErrorInfo> errorInfos;     //失败集合

    /**
     * Returns null until something has been added or set, so readers should check before
     * iterating.
     */
    public List<AIRecognizerSuccessInfo> getDetailDatas() {
        return detailDatas;
    }

    public void setDetailDatas(List<AIRecognizerSuccessInfo> detailDatas) {
        this.detailDatas = detailDatas;
    }

    public List<AIRecognizerErrorInfo> getErrorInfos() {
        return errorInfos;
    }

    public void setErrorInfos(List<AIRecognizerErrorInfo> errorInfos) {
        this.errorInfos = errorInfos;
    }

    public void addSuccessInfo(AIRecognizerSuccessInfo info) {
        if (detailDatas == null) {
            detailDatas = new ArrayList<>(10);
        }
        detailDatas.add(info);
    }

    public void addErrorInfo(AIRecognizerErrorInfo info) {
        if (errorInfos == null) {
            errorInfos = new ArrayList<>(10);
        }
        errorInfos.add(info);
    }

    public void addSuccessInfoList(List<AIRecognizerSuccessInfo> infoList) {
        if (detailDatas == null) {
            detailDatas = new ArrayList<>(10);
        }
        detailDatas.addAll(infoList);
    }

    public void addErrorInfoList(List<AIRecognizerErrorInfo> infoList) {
        if (errorInfos == null) {
            errorInfos = new ArrayList<>(10);
        }
        errorInfos.addAll(infoList);
    }


    /**
     * Example: merging a result holding 2 successes and no errors into one already holding 1
     * success leaves 3 successes and errorInfos untouched, because only non-empty lists are passed
     * on.
     */
    public void addInfo(AIRecognizerResultBase info) {

        if (info instanceof AIRecognizerSuccessInfo) {
            addSuccessInfo((AIRecognizerSuccessInfo) info);
        } else if (info instanceof AIRecognizerErrorInfo) {
            addErrorInfo((AIRecognizerErrorInfo) info);
        } else {

            AIRecognizerResult mergeResult = (AIRecognizerResult) info;
            if (CollectionUtils.isNotEmpty(mergeResult.getDetailDatas())) {
                addSuccessInfoList(mergeResult.getDetailDatas());
            }
            if (CollectionUtils.isNotEmpty(mergeResult.getErrorInfos())) {
                addErrorInfoList(mergeResult.getErrorInfos());
            }
        }
    }

    @Override
    public String toString() {
        return "AIRecognizerResult{" +
                "detailDatas=" + detailDatas +
                ", errorInfos=" + errorInfos +
                '}';
    }
}
