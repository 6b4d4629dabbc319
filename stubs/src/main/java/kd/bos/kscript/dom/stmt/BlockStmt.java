// Stand-in for the host platform's script language (KScript): { statements }.
package kd.bos.kscript.dom.stmt;

import java.util.List;

public class BlockStmt extends CodeStmt {
    public List<CodeStmt> stmtList;

    public BlockStmt(List<CodeStmt> stmtList) {
        this.stmtList = stmtList;
    }
}
