// Stand-in for the host platform's script language (KScript): if / else if / else; each else-if is an IfStmt with a test and true list.
package kd.bos.kscript.dom.stmt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class IfStmt extends CodeStmt {
    public CodeExpr testExpr;
    public List<CodeStmt> trueStmtList;
    public List<IfStmt> elseIfList = new ArrayList<>();
    public List<CodeStmt> elseStmtList;

    public IfStmt(CodeExpr testExpr, List<CodeStmt> trueStmtList) {
        this.testExpr = testExpr;
        this.trueStmtList = trueStmtList;
    }
}
