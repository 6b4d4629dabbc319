/*
 * Decides the outcome of a decision group for the current bill. It turns the group's ordered rules
 * into one script of if-blocks, runs that script with the bill placed in a context map, and then
 * reads back the variables the script set. execute runs the steps in order: buildScript,
 * ScriptFormIdHandler.runScript, buildResult, then log. The ctx map is the shared state between
 * these steps, so buildResult and log are only meaningful after the script has run. buildScriptFor
 * and buildRuleScriptFor build a different script shape, which loops over _exerelation_ and
 * records a match index on each element.
 */
package kd.data.idi.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;

/**
 * 基于单据的决策组脚本执行器
 */
@SuppressWarnings({"Duplicates", "PMD.BooleanGetMethodName"})
public class SelfBillDecisionExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        String script = buildScript(decision.getRules());
        // This branch is reached when the rule list is null, or when no rule produces any text. It
        // returns null, and no script runs.
        if (StringUtils.isEmpty(script)) {
            return null;
        }

        Map<String, Object> ctx = new HashMap<>();
        // The key is the entity type plus "_billObj", so for an entity type "er_bill" the key is
        // "er_bill_billObj". Rule scripts reach the bill through that name, and log finds bill
        // fields by the "_billObj" part.
        ctx.put(context.getEntityType() + "_billObj", billObj);
        ScriptFormIdHandler.runScript(context.getEntityType(), null, ctx, script);

        // This must follow runScript, because the match index and the veto flag are read from ctx.
        DecisionResult decisionResult = buildResult(decision, script, ctx);
        log(context, decision, decisionResult, ctx);
        return decisionResult;
    }

    String buildScript(List<DecisionRule> ruleList) {
        if (ruleList == null) {
            return "";
        }

        StringBuilder scriptBuilder = new StringBuilder();
        // ruleIndex counts every rule, including rules with no condition. The index written into
        // the script is therefore the rule's position in decision.getRules(), which buildResult
        // looks up.
        int defaultScore = -1, defaultRuleIndex = -1, ruleIndex = -1;
        for (DecisionRule rule : ruleList) {
            ruleIndex++;
            String expr = buildExpr(rule.getRule());
            if (StringUtils.isEmpty(expr)) {
                // The default is the first condition-less rule whose percent is not negative. A
                // condition-less rule with a negative percent leaves defaultScore below zero, so a
                // later condition-less rule can still become the default.
                if (defaultScore < 0) {
                    //记录第一个匹配全部的规则
                    defaultScore = rule.getDeductionGradePercent();
                    defaultRuleIndex = ruleIndex;
                }
                continue;
            }

            String preScript = String.format("__MatchRuleIndex__=%d;", ruleIndex);
            if (rule.isCheckVote()) {
                preScript += "__OneVoteVeto__=\"true\";";
            }
            // Each block returns as soon as it matches, so the earliest matching rule wins. For
            // rules [A: "x>1", 10, one-vote veto; B: no condition, 0; C: "y", 20], the script
            // tests A with index 0, then C with index 2. Only after both fail does it set the
            // index to 1 and return 0. The default rule is therefore tried last, wherever it sits
            // in the list.
            String ifStm = String.format("if (%s) {\n  %s return %d;\n}\n", expr, preScript, rule.getDeductionGradePercent());
            scriptBuilder.append(ifStm);
        }

        // With no default rule, a script where nothing matches sets no __MatchRuleIndex__, and the
        // result carries no matched rule.
        if (defaultScore >= 0) {
            //最后没命中的时选择默认规则
            scriptBuilder.append("__MatchRuleIndex__=").append(defaultRuleIndex).append(";\n");
            scriptBuilder.append("return ").append(defaultScore).append(';');
        }
        return scriptBuilder.toString();
    }


    // Wraps the given if-script in a loop that binds each element of _exerelation_ to
    // _exerelationtemp_. Null or empty input is returned unchanged.
    String buildScriptFor(String ifScript){
        if (StringUtils.isEmpty(ifScript)) {
            return ifScript;
        }
        String  forStr  = "for(var relationIndex = 0; relationIndex < _exerelation_.size(); relationIndex++){\n    var _exerelationtemp_ = _exerelation_.get(relationIndex);\n %s}\n";
        String  script  = String.format(forStr,ifScript);
        return script;
    }

    String buildRuleScriptFor( List<DecisionRule> ruleList){
        if (CollectionUtils.isEmpty(ruleList)) {
            return "";
        }
        // This builds a chain of if / else if, one branch per rule, ending in an else that sets
        // index -1. A rule with no condition becomes "true". Unlike buildScript, such a rule is
        // not moved to the end, so it stops every rule after it from being tested.
        String ifStr = "if (%s) {\n  _exerelationtemp_.setMatchRuleIndex(%d);\n}\n";
        StringBuilder ifScriptBuilder = new StringBuilder();
        int ruleIndex = -1;
        for (DecisionRule rule : ruleList) {
            ruleIndex++;
            String expr =  buildExpr(rule.getRule());
            String ifStm = String.format(ifStr,StringUtils.isEmpty(expr) ? "true" : expr,ruleIndex);
            ifScriptBuilder.append(ifStm).append(" else ");
        }
        ifScriptBuilder.append("{\n" + "_exerelationtemp_.setMatchRuleIndex(-1);\n}\n");
        return ifScriptBuilder.toString();
    }


    // A null condition gives "", which callers treat as a rule that matches everything.
    protected String buildExpr(IDICondition condition) {
        if (condition == null) {
            return "";
        }
        return condition.getScript();
    }

    DecisionResult buildResult(Decision decision, String script, Map<String,Object> ctx) {
        DecisionResult rtn = new DecisionResult();
        rtn.setDecision(decision);
        rtn.setScript(script);
        // The value goes through String.valueOf, so a missing key becomes "null" and the flag
        // stays false.
        if ("true".equalsIgnoreCase(String.valueOf(ctx.get("__OneVoteVeto__")))) {
            rtn.setOneVoteVeto(true);
        }
        Object  matchRuleIndex = ctx.get("__MatchRuleIndex__");
        if (matchRuleIndex != null) {
            rtn.setMatchRule(Integer.parseInt(matchRuleIndex.toString()));
            // The index came from the script that was built from this same rule list, so it is a
            // position in decision.getRules().
            DecisionRule decisionRule = decision.getRules().get(rtn.getMatchRule());
            rtn.setShowText(decisionRule.getName());
            rtn.setStatus(decisionRule.getDecisionStatus());
        }
        return rtn;
    }


    void log(SchemaContext context, Decision decision, DecisionResult decisionResult, Map<String,Object> ctx) {
        // Logging runs only in debug mode and only when a script exists.
        if (!context.isDebug() || StringUtils.isEmpty(decisionResult.getScript())) {
            return;
        }
        // Any failure while building the log is swallowed, so logging cannot change the result
        // that execute returns.
        try {
            StringBuilder logStr = new StringBuilder();
            logStr.append(decision.getName()).append('\n')
                    .append("match rule:").append(ctx.get("__MatchRuleIndex__")).append('\n');
            Set<String> varList = ScriptFormIdHandler.extractVariables(decisionResult.getScript(), new String[]{context.getEntityType()});
            logStr.append("param:\n");
            if (varList.isEmpty()) {
                logStr.append("<empty>\n");
            }
            for (String var : varList) {
                // The split is on the first dot only, so "er_bill_billObj.amount" gives the
                // context key and the field name. Names without a dot, or whose prefix lacks
                // "_billObj", are skipped.
                String[] s = var.split("\\.", 2);
                if (s.length != 2 || !s[0].contains("_billObj")) {
                    continue;
                }

                Object o = ctx.get(s[0]);
                logStr.append(var).append(':');
                if (o != null) {
                    Object value = ExecutorHelper.getValueByName((DynamicObject)o, s[1], true);
                    logStr.append(value);
                }
                else {
                    logStr.append("null");
                }
                logStr.append('\n');
            }
            SchemaExecutorLogger.info(logStr.toString());
        }
        catch (Throwable ignored) {
        }
    }

}
