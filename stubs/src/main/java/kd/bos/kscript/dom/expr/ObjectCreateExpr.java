// Stand-in for the host platform's script language (KScript): a "new" node; the engine's walker knows it, this parser never builds one.
package kd.bos.kscript.dom.expr;

import java.util.List;

public class ObjectCreateExpr extends CodeExpr {
    public List<CodeExpr> initExprList;
    public List<CodeExpr> paramList;
}
