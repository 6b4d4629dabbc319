// Stand-in for the host platform's script language (KScript): for (init; test; increment) body.
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ForStmt extends CodeStmt {
    public CodeStmt initStmt;
    public CodeExpr testExpr;
    public CodeStmt incrementStmt;
    public List<CodeStmt> stmtList;
}
