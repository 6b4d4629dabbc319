// Stand-in for the host platform's formula engine: runs a script on a KScript interpreter with
// the context variables, turning any failure into a RunFormulaException.
package kd.bos.formula.platform.engine;

import java.util.Map;

import kd.bos.kscript.runtime.Interpreter;

public class FormulaEngine {
    private FormulaEngine() {
    }

    public static Object runFormula(Interpreter interpreter, String script, Map<String, Object> ctx) {
        try {
            return interpreter.execute(script, ctx);
        } catch (RunFormulaException e) {
            throw e;
        } catch (RuntimeException e) {
            String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            throw new RunFormulaException(message, e);
        }
    }
}
