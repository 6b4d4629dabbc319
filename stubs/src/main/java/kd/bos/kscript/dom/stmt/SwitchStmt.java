// Stand-in for the host platform's script language (KScript): switch (test) { case v: ... default: ... }.
package kd.bos.kscript.dom.stmt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class SwitchStmt extends CodeStmt {
    public CodeExpr testExpr;
    public List<CaseItem> caseItemList = new ArrayList<>();
    public CaseItem defaultCaseItem;
}
