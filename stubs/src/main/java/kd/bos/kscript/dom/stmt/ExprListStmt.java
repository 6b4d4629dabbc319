// Stand-in for the host platform's script language (KScript): comma-separated expressions used as one statement (e.g. a for increment "i++, j++").
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ExprListStmt extends CodeStmt {
    public List<CodeExpr> exprList;

    public ExprListStmt(List<CodeExpr> exprList) {
        this.exprList = exprList;
    }
}
