// Stand-in for the host platform's script language (KScript): owner.name; toString gives the whole path as written (e.g. a_billObj.entry[0].f).
package kd.bos.kscript.dom.expr;

public class PropertyExpr extends CodeExpr {
    public CodeExpr owner;
    public String name;

    public PropertyExpr(CodeExpr owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public String toString() {
        return owner + "." + name;
    }
}
