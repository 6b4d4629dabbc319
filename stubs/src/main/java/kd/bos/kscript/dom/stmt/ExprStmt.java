// Stand-in for the host platform's script language (KScript): an expression used as a statement.
package kd.bos.kscript.dom.stmt;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ExprStmt extends CodeStmt {
    public CodeExpr expr;

    public ExprStmt(CodeExpr expr) {
        this.expr = expr;
    }
}
