// Stand-in for the host platform's script language (KScript): var a = x, b.
package kd.bos.kscript.dom.stmt;

import java.util.ArrayList;
import java.util.List;

public class VarDeclStmt extends CodeStmt {
    public List<VarDeclItem> varDeclList = new ArrayList<>();
}
