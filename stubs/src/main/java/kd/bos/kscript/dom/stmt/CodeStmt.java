// Stand-in for the host platform's script language (KScript): base of the statement nodes the parser builds.
package kd.bos.kscript.dom.stmt;

public abstract class CodeStmt {
}
