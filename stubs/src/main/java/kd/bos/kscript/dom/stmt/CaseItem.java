// Stand-in for the host platform's script language (KScript): one case of a switch (valueExpr is null for default).
package kd.bos.kscript.dom.stmt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class CaseItem {
    public CodeExpr valueExpr;
    public List<CodeStmt> stmtList = new ArrayList<>();

    public CaseItem(CodeExpr valueExpr) {
        this.valueExpr = valueExpr;
    }
}
