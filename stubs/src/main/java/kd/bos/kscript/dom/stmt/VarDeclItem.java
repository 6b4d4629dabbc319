// Stand-in for the host platform's script language (KScript): one declared name and its initial value (may be null).
package kd.bos.kscript.dom.stmt;

import kd.bos.kscript.dom.expr.CodeExpr;

public class VarDeclItem {
    public String name;
    public CodeExpr initExpr;

    public VarDeclItem(String name, CodeExpr initExpr) {
        this.name = name;
        this.initExpr = initExpr;
    }
}
