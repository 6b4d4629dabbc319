// Stand-in for the host platform's script language (KScript): while (test) body.
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class WhileStmt extends CodeStmt {
    public CodeExpr testExpr;
    public List<CodeStmt> stmtList;

    public WhileStmt(CodeExpr testExpr, List<CodeStmt> stmtList) {
        this.testExpr = testExpr;
        this.stmtList = stmtList;
    }
}
