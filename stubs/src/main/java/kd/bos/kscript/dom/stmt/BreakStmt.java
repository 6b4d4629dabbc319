// Stand-in for the host platform's script language (KScript): break.
package kd.bos.kscript.dom.stmt;

public class BreakStmt extends CodeStmt {
}
