/*
 * Runs IDI check scripts on the platform formula engine and lists the variables a script reads.
 * One lazily created instance holds a shared KScript Interpreter, set up with the IDI and base
 * formula function providers. That interpreter is replaced after about a thousand runs, or when
 * clear() is called. runScript evaluates a script against a context map through FormulaEngine and
 * turns evaluation failures into a KDBizException with a localized message. extractVariables
 * parses a script with the KScript lexer and parser, then walks statements and expressions
 * recursively to gather property and identifier names.
 */
package kd.data.idi.engine;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.api.BaseFormulaFunctions;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.kscript.dom.expr.ArrayIndexerExpr;
import kd.bos.kscript.dom.expr.BinaryOpExpr;
import kd.bos.kscript.dom.expr.CodeExpr;
import kd.bos.kscript.dom.expr.ConditionExpr;
import kd.bos.kscript.dom.expr.IdentifierExpr;
import kd.bos.kscript.dom.expr.LambdaExpr;
import kd.bos.kscript.dom.expr.MethodInvokeExpr;
import kd.bos.kscript.dom.expr.ObjectCreateExpr;
import kd.bos.kscript.dom.expr.PropertyExpr;
import kd.bos.kscript.dom.expr.UnaryExpr;
import kd.bos.kscript.dom.stmt.BlockStmt;
import kd.bos.kscript.dom.stmt.CaseItem;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.dom.stmt.DoStmt;
import kd.bos.kscript.dom.stmt.ExprListStmt;
import kd.bos.kscript.dom.stmt.ExprStmt;
import kd.bos.kscript.dom.stmt.ForStmt;
import kd.bos.kscript.dom.stmt.IfStmt;
import kd.bos.kscript.dom.stmt.ReturnStmt;
import kd.bos.kscript.dom.stmt.SwitchStmt;
import kd.bos.kscript.dom.stmt.VarDeclItem;
import kd.bos.kscript.dom.stmt.VarDeclStmt;
import kd.bos.kscript.dom.stmt.WhileStmt;
import kd.bos.kscript.parser.KScriptParser;
import kd.bos.kscript.parser.Lexer;
import kd.bos.kscript.parser.TokenList;
import kd.bos.kscript.runtime.Interpreter;

/**
 * 单例模式 脚本执行引擎
 *
 */
public class ScriptEngine {
    /**
     * The single instance; it is created and first used only inside the synchronized getEngine.
     */
    private static ScriptEngine engine;

    private static final ThreadLocal<Interpreter> interpreterThreadLocal = new ThreadLocal<Interpreter>();

    private static final ThreadLocal<Integer> scriptRunCountThreadLocal = new ThreadLocal<Integer>();

    /**
     * Interpreter shared by every runScript caller. It is replaced, never reset, and each
     * assignment happens while holding the lock on this instance.
     */
    private Interpreter synInterpreter;
    //执行次数超过1000次后重新创建Interpreter
    private AtomicInteger scriptRunCount;

    private ScriptEngine() {

    }

    /**
     * 获取单例，首次创建时初始化Interpreter
     */
    public static synchronized ScriptEngine getEngine() {
        // The first call also builds the interpreter and starts the run counter at 1, so later
        // calls only count.
        if (engine == null) {
            engine = new ScriptEngine();
            engine.getInterpreter();
        }
        return engine;
    }

    /**
     * The first call sets the counter to 1, and the next 1000 calls raise it to 1001. The call
     * after that sees 1001, resets the counter to 1 and swaps in a new interpreter, so each
     * interpreter serves roughly a thousand runs. Every other call returns the current
     * interpreter, creating it only if it is still null.
     */
    private Interpreter getInterpreter() {
        if (scriptRunCount == null) {
            scriptRunCount = new AtomicInteger(1);
        } else {
            if (scriptRunCount.get() > 1000) {
                scriptRunCount.set(1);
                synchronized (this) {
                    synInterpreter = createInterpreter();
                    return synInterpreter;
                }
            } else {
                scriptRunCount.incrementAndGet();
            }
        }
        synchronized (this) {
            if (synInterpreter == null) {
                synInterpreter = createInterpreter();
            }
            return synInterpreter;
        }
    }

    /**
     * Replaces the interpreter right away without touching the run counter, so the next automatic
     * replacement still follows the current count.
     */
    public synchronized void clear() {
        synInterpreter = createInterpreter();
    }

    /**
     * Clears the default function providers so only these two are registered, with the IDI
     * functions added before the base formula functions.
     */
    private Interpreter createInterpreter() {
        Interpreter interpreter = new Interpreter();
        interpreter.funcProviderList.clear();
        interpreter.addFunctionProvider(new IDIFormulaFunctions());
        interpreter.addFunctionProvider(new BaseFormulaFunctions());
        interpreter.setForBot(true);
        return interpreter;
    }

    /**
     * 根据表达式和上下文执行脚本并返回执行结果
     *
     * @param script 脚本
     * @param ctx 上下文
     * @return 执行结果
     */
    public Object runScript(String script, Map ctx) {
        // Each run advances the shared counter and may be the call that swaps in a new
        // interpreter.
        Interpreter interpreter = getInterpreter();
        try {
            return FormulaEngine.runFormula(interpreter, script, ctx);
        } catch (RunFormulaException e) {
            // The full script is logged with the cause; callers get only the localized message,
            // not the original exception.
            SchemaExecutorLogger.error("script:" + script + ",error :" + e.getMessage(), e);
            String errMsg;
            // A message that mentions null is taken to mean an empty field value and gets the
            // "checked field is empty" text. Any other failure gets the generic "script execution
            // failed" text. Exceptions other than RunFormulaException pass through unchanged.
            if (e.getMessage().contains("null")) {
                errMsg = ResManager.loadKDString("检查字段的值为空，无法执行检查", "ScriptEngine_0", "data-idi-core");
            } else {
                errMsg = ResManager.loadKDString("脚本执行出错，无法执行检查", "ScriptEngine_1", "data-idi-core");
            }
            throw new KDBizException(errMsg);
        }
    }

    /**
     * 根据表达式提取其中包含的属性
     */
    public Set<String> extractVariables(String script) {
        Set<String> vars = new HashSet<>();
        try {
            Lexer lexer = new Lexer(script);
            @SuppressWarnings("rawtypes")
            TokenList tokList = new TokenList(lexer);
            KScriptParser parser = new KScriptParser(tokList);
            // Parsing fills parser.stmtList with the top-level statements; each is walked into one
            // shared set, so repeated names appear once.
            parser.parse();
            for (Object stmt : parser.stmtList) {
                extractVariables((CodeStmt) stmt, vars);
            }
        } catch (Exception ex) {
            SchemaExecutorLogger.error(ex);
        }
        return vars;
    }

    /**
     * Visits the child statements and expressions of each statement kind handled here; other
     * statement kinds add nothing. For variable declarations only the initializers are walked, so
     * a declared name appears only if it is read somewhere else.
     */
    @SuppressWarnings("rawtypes")
    private void extractVariables(CodeStmt stmt, Set<String> vars) {
        if (stmt == null)
            return;
        if (stmt instanceof ExprStmt) {
            extractVariables(((ExprStmt) stmt).expr, vars);
        } else if (stmt instanceof BlockStmt) {
            if (((BlockStmt) stmt).stmtList != null) {
                for (Object stmt2 : ((BlockStmt) stmt).stmtList) {
                    extractVariables((CodeStmt) stmt2, vars);
                }
            }
        } else if (stmt instanceof DoStmt) {
            extractVariables(((DoStmt) stmt).testExpr, vars);
            if (((DoStmt) stmt).stmtList != null) {
                for (Object stmt2 : ((DoStmt) stmt).stmtList) {
                    extractVariables((CodeStmt) stmt2, vars);
                }
            }
        } else if (stmt instanceof ExprListStmt) {
            if (((ExprListStmt) stmt).exprList != null) {
                for (Object paramExpr : ((ExprListStmt) stmt).exprList) {
                    extractVariables((CodeExpr) paramExpr, vars);
                }
            }
        } else if (stmt instanceof ForStmt) {
            // The for loop's init and increment statements are walked along with its test, so
            // variables read there are collected too.
            extractVariables(((ForStmt) stmt).testExpr, vars);
            extractVariables(((ForStmt) stmt).initStmt, vars);
            extractVariables(((ForStmt) stmt).incrementStmt, vars);
            if (((ForStmt) stmt).stmtList != null) {
                for (Object stmt2 : ((ForStmt) stmt).stmtList) {
                    extractVariables((CodeStmt) stmt2, vars);
                }
            }
        } else if (stmt instanceof IfStmt) {
            extractVariables(((IfStmt) stmt).testExpr, vars);
            if (((IfStmt) stmt).trueStmtList != null) {
                for (Object stmt2 : ((IfStmt) stmt).trueStmtList) {
                    extractVariables((CodeStmt) stmt2, vars);
                }
            }
            //支持解析If-ElseIf-Else
            if (((IfStmt) stmt).elseIfList != null) {
                // Each else-if entry is treated as a statement and walked the same way as the
                // branch bodies.
                for (Object stmt2 : ((IfStmt) stmt).elseIfList) {
                    extractVariables((CodeStmt) stmt2, vars);
                }
            }
            if (((IfStmt) stmt).elseStmtList != null) {
                for (Object stmt2 : ((IfStmt) stmt).elseStmtList) {
                    extractVariables((CodeStmt) stmt2, vars);
                }
            }
        } else if (stmt instanceof ReturnStmt) {
            extractVariables(((ReturnStmt) stmt).expr, vars);
        } else if (stmt instanceof SwitchStmt) {
            // Case labels are not walked; only the switch test and the statements under each case
            // and the default are.
            extractVariables(((SwitchStmt) stmt).testExpr, vars);
            if (((SwitchStmt) stmt).caseItemList != null) {
                for (Object stmt2 : ((SwitchStmt) stmt).caseItemList) {
                    CaseItem caseItem = (CaseItem) stmt2;
                    if (caseItem.stmtList != null) {
                        for (Object stmt3 : caseItem.stmtList) {
                            extractVariables((CodeStmt) stmt3, vars);
                        }
                    }
                }
            }
            if (((SwitchStmt) stmt).defaultCaseItem != null
                    && ((SwitchStmt) stmt).defaultCaseItem.stmtList != null) {
                for (Object stmt2 : ((SwitchStmt) stmt).defaultCaseItem.stmtList) {
                    extractVariables((CodeStmt) stmt2, vars);
                }
            }
        } else if (stmt instanceof VarDeclStmt) {
            if (((VarDeclStmt) stmt).varDeclList != null) {
                for (Object item : ((VarDeclStmt) stmt).varDeclList) {
                    extractVariables(((VarDeclItem) item).initExpr, vars);
                }
            }
        } else if (stmt instanceof WhileStmt) {
            extractVariables(((WhileStmt) stmt).testExpr, vars);
            if (((WhileStmt) stmt).stmtList != null) {
                for (Object stmt2 : ((WhileStmt) stmt).stmtList) {
                    extractVariables((CodeStmt) stmt2, vars);
                }
            }
        }
    }

    /**
     * A property expression is added whole as its string form and not descended into, so an access
     * path counts as one variable; identifiers are added as they are. The other listed kinds only
     * pass their children on, and expression kinds not listed add nothing.
     */
    @SuppressWarnings("rawtypes")
    private void extractVariables(CodeExpr expr, Set<String> vars) {
        if (expr == null)
            return;
        if (expr instanceof PropertyExpr) {
            vars.add(expr.toString());
        } else if (expr instanceof IdentifierExpr) {
            vars.add(expr.toString());
        } else if (expr instanceof BinaryOpExpr) {
            extractVariables(((BinaryOpExpr) expr).left, vars);
            extractVariables(((BinaryOpExpr) expr).right, vars);
        } else if (expr instanceof ArrayIndexerExpr) {
            extractVariables(((ArrayIndexerExpr) expr).targetObjExpr, vars);
            extractVariables(((ArrayIndexerExpr) expr).indexExpr, vars);
        } else if (expr instanceof ConditionExpr) {
            extractVariables(((ConditionExpr) expr).testExpr, vars);
            extractVariables(((ConditionExpr) expr).trueExpr, vars);
            extractVariables(((ConditionExpr) expr).falseExpr, vars);
        } else if (expr instanceof LambdaExpr) {
            if (((LambdaExpr) expr).paramList != null) {
                for (Object paramExpr : ((LambdaExpr) expr).paramList) {
                    extractVariables((CodeExpr) paramExpr, vars);
                }
            }
            // Lambda parameters are walked like any other expression before the body, so
            // parameters that parse as identifiers are collected too.
            extractVariables(((LambdaExpr) expr).expr, vars);
        } else if (expr instanceof MethodInvokeExpr) {
            // The invoked method's own name is not recorded; only the owner expression and the
            // arguments are walked.
            extractVariables(((MethodInvokeExpr) expr).owner, vars);
            if (((MethodInvokeExpr) expr).paramList != null) {
                for (Object paramExpr : ((MethodInvokeExpr) expr).paramList) {
                    extractVariables((CodeExpr) paramExpr, vars);
                }
            }
        } else if (expr instanceof ObjectCreateExpr) {
            // Both the initializer list and the constructor arguments are walked.
            if (((ObjectCreateExpr) expr).initExprList != null) {
                for (Object paramExpr : ((ObjectCreateExpr) expr).initExprList) {
                    extractVariables((CodeExpr) paramExpr, vars);
                }
            }
            if (((ObjectCreateExpr) expr).paramList != null) {
                for (Object paramExpr : ((ObjectCreateExpr) expr).paramList) {
                    extractVariables((CodeExpr) paramExpr, vars);
                }
            }
        } else if (expr instanceof UnaryExpr) {
            extractVariables(((UnaryExpr) expr).expr, vars);
        }
    }
}
