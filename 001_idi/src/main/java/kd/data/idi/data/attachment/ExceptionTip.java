/*
 * Holds one configured exception tip for an attachment check: its sequence number, the exception
 * it covers, the text to show, whether it is shown as an error, and a percent value.
 */
package kd.data.idi.data.attachment;

public class ExceptionTip {

    /**
     * 序号
     */
    private int seq;

    /**
     * 异常提示项
     */
    private ExceptionTipEnum exceptionTipItem;

    /**
     * 提示文字
     */
    private String tipWords;

    /**
     * 是否作为错误提示
     */
    private Boolean isShowErrorTips;

    /**
     * 百分比
     */
    private int percent;

    public ExceptionTip() {

    }
    /**
     * Arguments are stored as given with no checks; isShowErrorTips is a boxed Boolean and may be
     * null, while seq and percent stay 0 when the no-argument constructor is used.
     */
    public ExceptionTip(int seq, ExceptionTipEnum exceptionTipItem, String tipWords, Boolean isShowErrorTips,
        int percent) {
        this.seq = seq;
        this.exceptionTipItem = exceptionTipItem;
        this.tipWords = tipWords;
        this.isShowErrorTips = isShowErrorTips;
        this.percent = percent;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public ExceptionTipEnum getExceptionTipItem() {
        return exceptionTipItem;
    }

    public void setExceptionTipItem(ExceptionTipEnum exceptionTipItem) {
        this.exceptionTipItem = exceptionTipItem;
    }

    public String getTipWords() {
        return tipWords;
    }

    public void setTipWords(String tipWords) {
        this.tipWords = tipWords;
    }

    /**
     * The getter and setter drop the "is" prefix of the field name, so bean-style tools see the
     * property as showErrorTips.
     */
    public Boolean getShowErrorTips() {
        return isShowErrorTips;
    }

    public void setShowErrorTips(Boolean showErrorTips) {
        isShowErrorTips = showErrorTips;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
