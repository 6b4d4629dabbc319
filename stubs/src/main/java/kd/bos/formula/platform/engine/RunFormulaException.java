// Stand-in for the host platform's formula engine: the failure of a script run (parse or run
// error); the message names the problem, and says "null" when a null value caused it.
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
