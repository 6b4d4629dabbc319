// Stand-in for the host platform's script language (KScript): a lambda node; the engine's walker knows it, this parser never builds one.
package kd.bos.kscript.dom.expr;

import java.util.List;

public class LambdaExpr extends CodeExpr {
    public List<CodeExpr> paramList;
    public CodeExpr expr;
}
