// Stand-in for the host platform's script language (KScript): base of the expression nodes the parser builds.
package kd.bos.kscript.dom.expr;

public abstract class CodeExpr {
}
