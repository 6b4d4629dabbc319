// Stand-in for the host platform's script language (KScript): continue.
package kd.bos.kscript.dom.stmt;

public class ContinueStmt extends CodeStmt {
}
