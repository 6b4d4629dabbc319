/*
 * Adds up the points deducted while a schema runs in score mode. The total starts at zero and
 * grows with each deduction. Outside score mode it stays null and every method does nothing, with
 * deductPercent returning zero. Configured deductions are looked up by item type, and only the
 * first matching config counts.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.List;

import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.SchemaContext;

public class DeductionGrade {

    private BigDecimal value = null;
    private boolean isNeedDeductGrade;


    public DeductionGrade(SchemaContext schemaContext){
        // Score mode is decided once, from the schema's analysis mode when the object is built.
        this.isNeedDeductGrade = (AnalysisMode.SCORE.getType().equals(schemaContext.getSchema().getAnalysisMode()));
        if(this.isNeedDeductGrade) {
            value = BigDecimal.ZERO;
        }
    }

    /**
     * 当前score的分值
     */
    public BigDecimal getValue(){
        return this.value;
    }


    /**
     * 按比率扣减分值
     * @param rulePercent   #{数值}分
     * @param percent #{percent}%
     */
    public BigDecimal deductPercent(final int rulePercent, BigDecimal percent){
        BigDecimal ruleDeductionGrade = BigDecimal.ZERO;
        if(this.isNeedDeductGrade){
            // 规则扣除的分数
            ruleDeductionGrade = BigDecimal.valueOf(rulePercent,0)
                    .multiply(percent, DecisionResult.DECIMAL4)
                    .divide(DecisionResult.HUNDRED, DecisionResult.DECIMAL4);

            SchemaExecutorLogger.info("deduction Grade percent："+ "%s", ruleDeductionGrade.toPlainString());
            this.value = this.value.add(ruleDeductionGrade);
        }
        return ruleDeductionGrade;
    }

    /**
     * 直接扣减分值
     * @param deductionGrade   #{数值}分
     */
    public void deduct(BigDecimal deductionGrade){
        // Deductions are added, so value holds the total taken off rather than a remaining score.
        if(this.isNeedDeductGrade){
            SchemaExecutorLogger.info("deduction Grade percent："+ "%s", deductionGrade.toPlainString());
            this.value = this.value.add(deductionGrade);
        }
    }

    /**
     * 直接扣减分值，负数
     * @param deductionGrade   #{数值}分
     */
    public void deductNegate(BigDecimal deductionGrade){
        // Adds the negated amount, which lowers the total: passing 5 reduces it by 5. A null
        // amount is ignored.
        if(this.isNeedDeductGrade){
            if(deductionGrade != null) {
                SchemaExecutorLogger.info("deductionNegate Grade percent："+"%s", deductionGrade.negate().toPlainString());
                this.value = this.value.add(deductionGrade.negate());
            }
        }
    }


    /**
     * 直接扣减分值
     * @param deductionGrade   #{数值}分
     */
    public void deduct(int deductionGrade){
        if(this.isNeedDeductGrade){
            SchemaExecutorLogger.info("deduction Grade percent："+ "%s", deductionGrade);
            // The int is converted with the DECIMAL4 context before it is added.
            this.value = this.value.add(new BigDecimal(deductionGrade,DecisionResult.DECIMAL4));
        }
    }

    /**
     * 根据枚举类型，只找第一个直接扣减分值
     * @param deductionGradeConfigList    #{数值}分
     */
    public void deduct(List<DeductionGradeConfig> deductionGradeConfigList,
                       DeductionGradeConfig.DeductionGradeItem item){
        if(!this.isNeedDeductGrade){
            return;
        }
        if(deductionGradeConfigList != null && !deductionGradeConfigList.isEmpty()) {
            for (DeductionGradeConfig config : deductionGradeConfigList) {
                // Only the first config whose item type equals the requested one applies. Its
                // percent is used as a flat number of points, not as a ratio.
                if (config.getItem().getType().equals(item.getType())) {
                    deduct(config.getPercent());
                    break;
                }
            }
        }
    }

    /**
     * 根据枚举类型，只找第一个直接扣减比率分值
     * @param deductionGradeConfigList    #{数值}分%
     * @param percent  扣减的实际比率
     */
    public void deduct(List<DeductionGradeConfig> deductionGradeConfigList,
                       DeductionGradeConfig.DeductionGradeItem item,
                       BigDecimal percent){
        if(!this.isNeedDeductGrade){
            return;
        }
        if(deductionGradeConfigList != null && !deductionGradeConfigList.isEmpty()) {
            for (DeductionGradeConfig config : deductionGradeConfigList) {
                // The same first-match rule applies here, but the deduction is scaled by the
                // actual ratio instead of being flat.
                if (config.getItem().getType().equals(item.getType())) {
                    // 规则比例和规则的总分相乘，从而得到规则需要的扣分
                    deductPercent(config.getPercent(),percent);
                    break;
                }
            }
        }
    }

}
