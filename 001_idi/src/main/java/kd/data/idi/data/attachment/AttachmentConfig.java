/*
 * Holds the settings of one attachment check: a start condition, the kind of check, where its
 * rules come from, template and recognizer ids, match and mismatch texts, decision rules,
 * exception tips and front-end settings. extractProperties fills a caller's set from the
 * condition, the rules, the front-end config and the bill number field.
 * achieveLcTemplateFieldFromScript builds a new set from the rules and the front-end config, but
 * only when the check method is LC. The two isNeed methods scan the rules for display flags.
 */
package kd.data.idi.data.attachment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.IDIStringUtils;

public class AttachmentConfig {

    /**
     * 触发条件
     */
    private IDICondition startCondition;

    /**
     * 校验附件类型
     */
    private CheckAttachmentTypeEnum checkType;

    /**
     * 校验规则来源
     */
    private CheckMethodEnum checkMethod;

    /**
     * 账单非空模板id
     */
    private Long validTemplateId;

    /**
     * 账单特征模板id
     */
    private Long customTemplateId;

    private Long recognizerId;

    /**
     * 领创模板id
     */
    private Long lcTemplateId;

    private String recognizerName;

    /**
     * 条件匹配文字
     */
    private String existWords;

    /**
     * 条件不匹配文字
     */
    private String notExistWords;

    /**
     * 校验规则
     */
    private List<DecisionRule> ruleList;

    /**
     * 异常提示列表
     */
    private List<ExceptionTip> exceptionTipList;

    /**
     * 前端处理配置
     */
    private DecisionFrontEndConfig frontEndConfig;

    public AttachmentConfig() {

    }
    /**
     * lcTemplateId is not a parameter here, so an instance built this way keeps it null until
     * setLcTemplateId is called, and achieveLcTemplateFieldFromScript reads that field.
     */
    public AttachmentConfig(IDICondition startCondition, CheckAttachmentTypeEnum checkType, CheckMethodEnum checkMethod,
        Long validTemplateId, Long customTemplateId, Long recognizerId, String recognizerName, String existWords,
        String notExistWords, List<DecisionRule> ruleList, List<ExceptionTip> exceptionTipList,
        DecisionFrontEndConfig frontEndConfig) {
        this.startCondition = startCondition;
        this.checkType = checkType;
        this.checkMethod = checkMethod;
        this.validTemplateId = validTemplateId;
        this.customTemplateId = customTemplateId;
        this.recognizerId = recognizerId;
        this.recognizerName = recognizerName;
        this.existWords = existWords;
        this.notExistWords = notExistWords;
        this.ruleList = ruleList;
        this.exceptionTipList = exceptionTipList;
        this.frontEndConfig = frontEndConfig;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public CheckAttachmentTypeEnum getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckAttachmentTypeEnum checkType) {
        this.checkType = checkType;
    }

    public CheckMethodEnum getCheckMethod() {
        return checkMethod;
    }

    public void setCheckMethod(CheckMethodEnum checkMethod) {
        this.checkMethod = checkMethod;
    }

    public Long getValidTemplateId() {
        return validTemplateId;
    }

    public void setValidTemplateId(Long validTemplateId) {
        this.validTemplateId = validTemplateId;
    }

    public Long getCustomTemplateId() {
        return customTemplateId;
    }

    public void setCustomTemplateId(Long customTemplateId) {
        this.customTemplateId = customTemplateId;
    }

    public Long getRecognizerId() {
        return recognizerId;
    }

    public void setRecognizerId(Long recognizerId) {
        this.recognizerId = recognizerId;
    }

    public String getRecognizerName() {
        return recognizerName;
    }

    public void setRecognizerName(String recognizerName) {
        this.recognizerName = recognizerName;
    }

    public String getExistWords() {
        return existWords;
    }

    public void setExistWords(String existWords) {
        this.existWords = existWords;
    }

    public String getNotExistWords() {
        return notExistWords;
    }

    public void setNotExistWords(String notExistWords) {
        this.notExistWords = notExistWords;
    }

    public List<DecisionRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<DecisionRule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<ExceptionTip> getExceptionTipList() {
        return exceptionTipList;
    }

    public void setExceptionTipList(List<ExceptionTip> exceptionTipList) {
        this.exceptionTipList = exceptionTipList;
    }

    public DecisionFrontEndConfig getFrontEndConfig() {
        return frontEndConfig;
    }

    public void setFrontEndConfig(DecisionFrontEndConfig frontEndConfig) {
        this.frontEndConfig = frontEndConfig;
    }

    public Long getLcTemplateId() {
        return lcTemplateId;
    }

    public void setLcTemplateId(Long lcTemplateId) {
        this.lcTemplateId = lcTemplateId;
    }

    /**
     * 提取本实体的相关属性
     *
     * @param varSet  属性集合
     * @param billType 实体
     */
    public void extractProperties(Set<String> varSet, String billType) {
        // A single-element array is built once per call and shared by the start condition and
        // every rule.
        String[] billTypes = new String[]{billType};
        if (getStartCondition() != null) {
            getStartCondition().extractProperties(varSet, billType, billTypes);
        }
        // The local ruleList shadows the field but reads the same value through the getter; a null
        // list adds nothing.
        List<DecisionRule> ruleList = getRuleList();
        if (ruleList != null) {
            for (DecisionRule decisionRule : ruleList) {
                decisionRule.extractProperties(varSet, billType, billTypes);
            }
        }
        if (getFrontEndConfig() != null) {
            // Passes true here, whereas achieveLcTemplateFieldFromScript passes false for the same
            // config.
            getFrontEndConfig().extractProperties(varSet, billType, true);
        }
        // 添加单据编号
        MainEntityType billMainType = EntityMetadataCache.getDataEntityType(billType);
        // Only a BillEntityType exposes getBillNo, so for other entity types no bill number field
        // is added.
        if (billMainType instanceof BillEntityType) {
            varSet.add(((BillEntityType) billMainType).getBillNo());
        }
    }

    /**
     * 获取领创模板所有字段
     */
    public Set<String> achieveLcTemplateFieldFromScript(String billType) {
        // For any check method other than LC, the empty set from the next line is returned
        // unchanged, so callers get a non-null set in every case.
        String[] billTypes = new String[]{billType};
        Set<String> lcTemplateFieldSet = new HashSet<>(5);
        // 只有应用了领创模板才需要拿这些字段
        if (checkMethod == CheckMethodEnum.LC) {
            // The template id becomes a string and, through
            // IDIStringUtils.templatePrefixNoBillObj, takes the place of billType as the second
            // argument to each rule, while billTypes still carries the real bill type.
            String templateStr = String.valueOf(getLcTemplateId());
            List<DecisionRule> ruleList = getRuleList();
            if (ruleList != null) {
                for (DecisionRule decisionRule : ruleList) {
                    decisionRule.extractProperties(lcTemplateFieldSet, IDIStringUtils.templatePrefixNoBillObj(templateStr), billTypes);
                }
            }
            if (getFrontEndConfig() != null) {
                // Front-end fields land in the same set and so also pass through the filename
                // filter below.
                getFrontEndConfig().extractProperties(lcTemplateFieldSet, billType, false);
            }
            // Copies every field except the exact, case-sensitive string "filename"; for example
            // {amount, filename, FileName} becomes {amount, FileName}.
            Set<String> templateVarSet = new HashSet<>(lcTemplateFieldSet.size());
            lcTemplateFieldSet.forEach(field -> {
                // 去除filename字段
                if (!"filename".equals(field)) {
                    templateVarSet.add(field);
                }
            });
            return templateVarSet;
        }
        return lcTemplateFieldSet;
    }

    /**
     * Returns true at the first rule whose isShowAllEntryCheckTrue is true and stops scanning;
     * when CollectionUtils.isEmpty judges the rule list empty, the answer is false.
     */
    public boolean isNeedShowAllEntryCheckTrue() {
        if (CollectionUtils.isEmpty(ruleList)) {
            return false;
        }
        for (DecisionRule rule : ruleList) {
            if (rule.isShowAllEntryCheckTrue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same scan as isNeedShowAllEntryCheckTrue but on isShowAllCheckTrue, so the two
     * flags are checked independently.
     */
    public boolean isNeedShowAllCheckTrue() {
        if (CollectionUtils.isEmpty(ruleList)) {
            return false;
        }
        for (DecisionRule rule : ruleList) {
            if (rule.isShowAllCheckTrue()) {
                return true;
            }
        }
        return false;
    }
}
