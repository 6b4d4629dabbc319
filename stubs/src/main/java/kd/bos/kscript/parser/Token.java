// Stand-in for the host platform's script language (KScript): one token of a script.
package kd.bos.kscript.parser;

final class Token {
    static final int IDENT = 0, NUMBER = 1, STRING = 2, OP = 3, EOF = 4;

    final int kind;
    final String text;
    final Object value;
    final int pos;

    Token(int kind, String text, Object value, int pos) {
        this.kind = kind;
        this.text = text;
        this.value = value;
        this.pos = pos;
    }

    boolean is(String s) {
        return (kind == OP || kind == IDENT) && text.equals(s);
    }
}
