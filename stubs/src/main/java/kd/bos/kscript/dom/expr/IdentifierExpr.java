// Stand-in for the host platform's script language (KScript): a name; toString gives it as written.
package kd.bos.kscript.dom.expr;

public class IdentifierExpr extends CodeExpr {
    public String name;

    public IdentifierExpr(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
